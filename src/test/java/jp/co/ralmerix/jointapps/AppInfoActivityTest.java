package jp.co.ralmerix.jointapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.ralmerix.jointapps.data.AppTable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @ClassRule
    public static final ExternalResource STAND_IN_SERVER = TestSupport.server();

    private static AppInfoActivity open(Intent intent) {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        // Loading is asynchronous: an unknown id ends in finish and a known one shows the name
        // view, so either one ends the wait.
        TestSupport.waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.appinfo_name) != null);
        return activity;
    }

    private static AppInfoActivity open(String appId) {
        return open(new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class).putExtra("appId", appId));
    }

    private static AppInfoActivity downloaded(String appId) {
        AppInfoActivity activity = open(appId);
        activity.findViewById(R.id.appinfo_btn_download).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.appinfo_name) != null);
        return activity;
    }

    private static File appDir(String appId) {
        // Downloaded app files go under the app-specific external dir, for example
        // apps/1002/app.xml.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps/" + appId);
    }

    private static File resource(String name) {
        // Folder 2 holds resource ids from 20000 to 29999, matching Apps.resource, where 20002 /
        // 10000 = 2.
        return new File(Environment.getExternalStorageDirectory(), "jointapps/resources/2/" + name);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void infoOfNewAppComesFromServerWithDownloadButtonOnly() {
        AppInfoActivity activity = open("1001");
        assertEquals("はじめてのアプリ", text(activity, R.id.appinfo_name));
        assertEquals("デモ作者", text(activity, R.id.appinfo_nickname));
        assertEquals("ボタンでページを切り替えます", text(activity, R.id.appinfo_summary));
        assertTrue(text(activity, R.id.appinfo_description).startsWith("1ページ目"));
        Bitmap icon = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.appinfo_icon)).getDrawable()).getBitmap();
        assertEquals(96, icon.getWidth());
        Bitmap image = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.appinfo_image1)).getDrawable()).getBitmap();
        assertEquals(60, image.getWidth());
        // Image view 2 holds a BitmapDrawable with no bitmap, because this app has only one image.
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.appinfo_image2)).getDrawable()).getBitmap());
        // A new app shows only the download layout; the layout with the other buttons is hidden.
        assertTrue(shown(activity, R.id.appinfo_btn_download_layout));
        assertFalse(shown(activity, R.id.appinfo_btn_layout));
    }

    @Test
    public void appInfoUriOpensTheAppAndAnUnknownIdCloses() {
        Intent byUri = new Intent(Intent.ACTION_VIEW, Uri.parse("jointapps://appinfo?app_id=1002"));
        assertEquals("地図アプリ", text(open(byUri), R.id.appinfo_name));
        // An id the server does not know makes the screen finish.
        assertTrue(open("9999").isFinishing());
    }

    @Test
    public void downloadSavesFilesResourcesAndRow() {
        AppInfoActivity activity = downloaded("1002");
        assertEquals("アプリをダウンロードしました。", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(appDir("1002"), "app.xml").isFile());
        assertTrue(new File(appDir("1002"), "icon.png").isFile());
        assertTrue(new File(appDir("1002"), "img1.png").isFile());
        // Resource 20002 ends up as a 20002.dir folder holding its files, with no plain 20002 file
        // left, while 20001 of app 1001 stays a plain file.
        assertTrue(new File(resource("20002.dir"), "doc.kml").isFile());
        assertTrue(new File(resource("20002.dir"), "files/tower.png").isFile());
        assertFalse(resource("20002").exists());
        AppTable table = new AppTable();
        // The AppTable row is marked downloaded; the table is closed after reading.
        assertTrue(table.getAppInfo(activity, "1002").downloaded);
        table.close();
        for (int id : new int[] {R.id.appinfo_btn_run, R.id.appinfo_btn_update, R.id.appinfo_btn_shortcut, R.id.appinfo_btn_delete}) {
            assertTrue(shown(activity, id));
        }
        assertFalse(shown(activity, R.id.appinfo_btn_download_layout));

        downloaded("1001");
        assertTrue(resource("20001").isFile());
    }

    @Test
    public void runStartsTheAppOnItsFirstPage() {
        AppInfoActivity activity = downloaded("1001");
        activity.findViewById(R.id.appinfo_btn_run).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("appId"));
        assertTrue(activity.isFinishing());

        RuntimeActivity runtime = Robolectric.buildActivity(RuntimeActivity.class, intent).setup().get();
        View page = runtime.findViewById(android.R.id.content);
        assertNotNull(((android.view.ViewGroup) page).getChildAt(0));
        List<View> buttons = new java.util.ArrayList<View>();
        page.findViewsWithText((java.util.ArrayList<View>) buttons, "次へ", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, buttons.size());
        assertTrue(buttons.get(0) instanceof Button);
    }

    @Test
    public void updateDownloadsAgain() {
        AppInfoActivity activity = downloaded("1001");
        File xml = new File(appDir("1001"), "app.xml");
        // Deleting app.xml shows that the update fetches the files again instead of keeping them.
        assertTrue(xml.delete());
        activity.findViewById(R.id.appinfo_btn_update).performClick();
        // The updating toast appears at click time, before the wait; the download toast replaces
        // it afterwards.
        assertEquals("アプリを更新しています。", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> activity.findViewById(R.id.appinfo_name) != null);
        assertEquals("アプリをダウンロードしました。", ShadowToast.getTextOfLatestToast());
        assertTrue(xml.isFile());
        assertTrue(shown(activity, R.id.appinfo_btn_run));
    }

    @Test
    public void updateThatTheServerRefusesToastsAndLeavesTheAppNotDownloaded() {
        // A row marked downloaded for an id the server refuses, so the update fails.
        AppTable.AppInfo gone = new AppTable.AppInfo("9999");
        gone.name = "消えたアプリ";
        gone.downloaded = true;
        AppTable table = new AppTable();
        table.saveAppInfo(RuntimeEnvironment.getApplication(), gone);
        table.close();
        AppInfoActivity activity = open("9999");
        activity.findViewById(R.id.appinfo_btn_update).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.appinfo_name) != null);
        assertEquals("アプリをダウンロードできませんでした。", ShadowToast.getTextOfLatestToast());
        // After the failed update the screen falls back to the download-only layout.
        assertTrue(shown(activity, R.id.appinfo_btn_download_layout));
        assertFalse(shown(activity, R.id.appinfo_btn_layout));
    }

    @Test
    public void deleteRemovesRowAndFilesThenCloses() {
        AppInfoActivity activity = downloaded("1001");
        activity.findViewById(R.id.appinfo_btn_delete).performClick();
        assertEquals("アプリを削除しました。", ShadowToast.getTextOfLatestToast());
        assertFalse(appDir("1001").exists());
        AppTable table = new AppTable();
        // getAppInfo gives null once the row is gone.
        assertNull(table.getAppInfo(activity, "1001"));
        table.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutBroadcastsRuntimeIntentNameAndIcon() {
        AppInfoActivity activity = downloaded("1001");
        activity.findViewById(R.id.appinfo_btn_shortcut).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shortcut broadcast is the last one sent.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("はじめてのアプリ", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The shortcut icon is 72 by 72, unlike the 96-wide icon the screen shows.
        assertEquals(72, icon.getWidth());
        assertEquals(72, icon.getHeight());
        Intent run = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(RuntimeActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("1001", run.getStringExtra("appId"));
    }

    @Test
    public void backNameAndIconCloseTheScreen() {
        // Each control is clicked on a fresh screen, since a click finishes the activity.
        for (int id : new int[] {R.id.appinfo_btn_back, R.id.appinfo_name, R.id.appinfo_icon}) {
            AppInfoActivity activity = open("1001");
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}

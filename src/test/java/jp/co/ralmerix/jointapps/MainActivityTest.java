/*
 * Exercises MainActivity's tabs and login flow under Robolectric. It covers a settings screen on
 * first use, search and news tabs in a WebView, a my-apps list read from AppTable, and the
 * back-button rules between them. A class-wide server rule from TestSupport answers the login and
 * page requests. User id, password and session live in the jointapps shared preferences, which
 * tests preset to choose the start screen. Background work is awaited with TestSupport.waitFor. In
 * one test it is run by hand from a paused executor, so the tab change and the login result happen
 * in a fixed order.
 */
package jp.co.ralmerix.jointapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.co.ralmerix.jointapps.data.AppTable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base of every URL the activity is expected to load or open.
     */
    private static final String SERVER = "http://localhost:18080";

    /**
     * Started once for the whole class, so every test talks to the same server at SERVER.
     */
    @ClassRule
    public static final ExternalResource STAND_IN_SERVER = TestSupport.server();

    private static SharedPreferences prefs() {
        // The preferences file the activity reads and writes; tests seed it before launch and read
        // it afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jointapps", Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        // setupActivity runs the lifecycle through resume, then the main looper is advanced one
        // second so posted and delayed start-up work, such as the info dialog, has run.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    private static String loadedUrl(MainActivity activity) {
        // Null until the WebView has loaded a page, which the waits below poll for.
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private static void saveApp(String appId, String name) {
        // Writes an app row straight into AppTable, with the summary derived from the name, for
        // example 古いアプリ gives 古いアプリの概要. The table is closed after each save.
        AppTable.AppInfo info = new AppTable.AppInfo(appId);
        info.name = name;
        info.summary = name + "の概要";
        AppTable table = new AppTable();
        table.saveAppInfo(RuntimeEnvironment.getApplication(), info);
        table.close();
    }

    @Test
    public void firstLaunchShowsSettingsAndInfoDialogUntilTicked() {
        // With no stored user the settings screen opens, its own tab button is disabled and an
        // info dialog is shown.
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.setting_userid));
        assertFalse(activity.findViewById(R.id.common_btn_setting).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.dialog_confirm_checkbox)).setChecked(true);
        // The checkbox is ticked before OK, which keeps the dialog from returning on the next
        // launch; the idle lets the click's posted work finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Resetting means getLatestDialog can only report a dialog from the second launch.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedUserOpensSearchTab() {
        // Stored credentials skip settings: the search tab opens, and its button is disabled as
        // the current tab.
        prefs().edit().putString("userId", "demo@example.com").putString("password", "demo1234").commit();
        MainActivity activity = launch();
        assertFalse(activity.findViewById(R.id.common_btn_search).isEnabled());
        assertEquals(SERVER + "/search", loadedUrl(activity));
    }

    @Test
    public void saveChecksLoginStoresItAndOpensSearch() {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.setting_userid)).setText("demo@example.com");
        ((EditText) activity.findViewById(R.id.setting_password)).setText("demo1234");
        // Save shows a progress dialog while the login is checked in the background.
        activity.findViewById(R.id.setting_btn_save).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Waits until the screen has switched to the WebView and a page has loaded, which happens
        // after a successful check.
        TestSupport.waitFor(() -> activity.findViewById(R.id.web) != null && loadedUrl(activity) != null);
        assertEquals("ユーザーIDとパスワードを保存しました。", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Credentials are stored only after the check, together with a session value from the
        // server.
        assertEquals("demo@example.com", prefs().getString("userId", null));
        assertEquals("demo1234", prefs().getString("password", null));
        assertNotNull(prefs().getString("session", null));
    }

    @Test
    public void wrongOrEmptyEntryIsNotConfirmedNorStored() {
        MainActivity activity = launch();
        // A wrong and an empty password get the same toast. The toast is reset each round, so
        // waitFor sees this round's toast and not the previous one.
        for (String password : new String[] {"wrong", ""}) {
            ShadowToast.reset();
            ((EditText) activity.findViewById(R.id.setting_userid)).setText("demo@example.com");
            ((EditText) activity.findViewById(R.id.setting_password)).setText(password);
            activity.findViewById(R.id.setting_btn_save).performClick();
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("ユーザーIDかパスワードが確認できませんでした。", ShadowToast.getTextOfLatestToast());
        }
        // The settings screen stays, and neither the user nor a session is stored.
        assertNotNull(activity.findViewById(R.id.setting_userid));
        assertNull(prefs().getString("userId", null));
        assertNull(prefs().getString("session", null));
    }

    @Test
    public void registerOpensRegistrationPageOutsideTheApp() {
        MainActivity activity = launch();
        // Registration opens with ACTION_VIEW as an outside intent, not inside the WebView.
        activity.findViewById(R.id.setting_btn_regist).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(SERVER + "/user/regist", intent.getDataString());
    }

    @Test
    public void searchRenewsSessionSetsCookieAndOpensAppInfoLinks() {
        // The old session is replaced by logging in again, and the new one is set as a cookie for
        // SERVER before the search page loads.
        prefs().edit().putString("userId", "demo@example.com").putString("password", "demo1234")
                .putString("session", "expired").commit();
        MainActivity activity = launch();
        TestSupport.waitFor(() -> loadedUrl(activity) != null);
        String session = prefs().getString("session", null);
        assertFalse("expired".equals(session));
        assertEquals("session=" + session, CookieManager.getInstance().getCookie(SERVER));
        assertEquals(SERVER + "/search", loadedUrl(activity));

        WebView web = activity.findViewById(R.id.web);
        String link = "jointapps://appinfo?app_id=1001";
        // Links with the jointapps scheme are taken over and started as an intent that resolves to
        // AppInfoActivity; ordinary server pages return false and stay in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, intent.getDataString());
        assertEquals(AppInfoActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SERVER + "/news"));
    }

    @Test
    public void loginFinishingAfterTheTabChangedLeavesTheNewTabAlone() {
        prefs().edit().putString("userId", "demo@example.com").putString("password", "demo1234")
                .putString("session", "expired").commit();
        // AsyncTask work is held in a paused executor, so the login cannot finish before the tab
        // click.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = launch();
        // News is opened first and the login runs afterwards. The cookie is still set, but the
        // late result does not switch back to search.
        activity.findViewById(R.id.common_btn_news).performClick();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("session=" + prefs().getString("session", null), CookieManager.getInstance().getCookie(SERVER));
        assertEquals(SERVER + "/news", loadedUrl(activity));
    }

    @Test
    public void searchWithFailedLoginToastsAndStillLoads() {
        prefs().edit().putString("userId", "demo@example.com").putString("password", "wrong")
                .putString("session", "expired").commit();
        MainActivity activity = launch();
        TestSupport.waitFor(() -> loadedUrl(activity) != null);
        assertEquals("ユーザーIDかパスワードが正しくありません。", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER + "/search", loadedUrl(activity));
    }

    @Test
    public void newsBackWalksHistoryThenReturnsToMyApps() {
        MainActivity activity = launch();
        activity.findViewById(R.id.common_btn_news).performClick();
        WebView web = activity.findViewById(R.id.web);
        assertEquals(SERVER + "/news", loadedUrl(activity));
        // With two history entries the first back steps back one page inside the WebView.
        shadowOf(web).pushEntryToHistory(SERVER + "/news");
        shadowOf(web).pushEntryToHistory(SERVER + "/news?page=2");

        activity.onBackPressed();
        assertEquals(SERVER + "/news", web.getUrl());
        assertNotNull(activity.findViewById(R.id.web));
        // With no earlier history entry left, the next back leaves the news tab for my apps.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.app_list));
        assertFalse(activity.findViewById(R.id.common_btn_myapp).isEnabled());
    }

    @Test
    public void myAppsListsNewestFirstOpensInfoAndRefreshesOnResume() throws Exception {
        // The sleeps keep the saves apart in time, so the newest-first order is well defined.
        saveApp("1001", "古いアプリ");
        Thread.sleep(5);
        saveApp("1002", "新しいアプリ");
        // A controller is kept, unlike in launch(), so that the activity can later be paused and
        // resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.findViewById(R.id.common_btn_myapp).performClick();
        ListView list = activity.findViewById(R.id.app_list);
        // populateItems makes the ListView build its rows, which getChildAt needs.
        shadowOf(list).populateItems();
        assertEquals("新しいアプリ", ((TextView) list.getChildAt(0).findViewById(R.id.app_list_item_name)).getText());
        assertEquals("古いアプリの概要",
                ((TextView) list.getChildAt(1).findViewById(R.id.app_list_item_description)).getText());

        // Row 1 is the older app, so the started AppInfoActivity receives appId 1001.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("appId"));

        Thread.sleep(5);
        saveApp("1003", "追加したアプリ");
        // Pause then resume reloads the list, which now has three rows with the newest first.
        controller.pause().resume();
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("追加したアプリ", ((TextView) list.getChildAt(0).findViewById(R.id.app_list_item_name)).getText());
    }

    @Test
    public void backOnMyAppsAsksToCloseAndElsewhereReturnsToMyApps() {
        MainActivity activity = launch();
        // Back from the first screen goes to my apps.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.app_list));

        ShadowDialog.reset();
        // On my apps, back asks before closing; the negative button keeps the activity open.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

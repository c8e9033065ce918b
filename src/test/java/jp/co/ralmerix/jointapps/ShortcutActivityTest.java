/*
 * Checks ShortcutActivity's answer to ACTION_CREATE_SHORTCUT. An app is saved in AppTable with an
 * icon.png under apps/1001 in the external files folder. Picking the first list row must return
 * RESULT_OK with the app's name, the icon scaled to 72 px, and an intent that runs RuntimeActivity
 * with that appId.
 */
package jp.co.ralmerix.jointapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import java.io.File;

import jp.co.ralmerix.jointapps.data.AppTable;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Test
    public void pickedAppComesBackAsShortcutResult() throws Exception {
        AppTable.AppInfo info = new AppTable.AppInfo("1001");
        info.name = "はじめてのアプリ";
        info.downloaded = true;
        AppTable table = new AppTable();
        table.saveAppInfo(RuntimeEnvironment.getApplication(), info);
        table.close();
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps/1001");
        new FileUtil().saveImageFile(new File(dir, "icon.png").getPath(), icon);

        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = activity.findViewById(R.id.shortcut_app_list);
        // Robolectric does not lay the list out by itself; populateItems creates the children, so
        // getChildAt(0) is not null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("はじめてのアプリ", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap shortcutIcon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The 96 px icon comes back 72 px wide; (36,36) is its centre and still blue.
        assertEquals(72, shortcutIcon.getWidth());
        assertEquals(Color.BLUE, shortcutIcon.getPixel(36, 36));
        Intent run = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(RuntimeActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("1001", run.getStringExtra("appId"));
    }
}

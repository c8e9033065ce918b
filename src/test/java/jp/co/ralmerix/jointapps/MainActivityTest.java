package jp.co.ralmerix.jointapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    @Test
    public void firstLaunchShowsSettingsAndInfoDialogUntilTicked() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.setting_userid));
        assertFalse(activity.findViewById(R.id.common_btn_setting).isEnabled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.dialog_confirm_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedUserOpensSearchTab() {
        RuntimeEnvironment.getApplication().getSharedPreferences("jointapps", Context.MODE_PRIVATE).edit()
                .putString("userId", "user@example.com").putString("password", "secret").commit();
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.web));
        assertFalse(activity.findViewById(R.id.common_btn_search).isEnabled());
        assertEquals(true, activity.findViewById(R.id.common_btn_news).isEnabled());
    }
}

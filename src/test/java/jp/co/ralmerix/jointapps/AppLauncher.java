/*
 * Runs as a test. After the splash wait it walks the main window's view tree, plus that of a
 * dialog if one is showing, and prints it as text. describe recurses depth-first, writes one line
 * per visible TextView with text and per WebView, and skips hidden subtrees whole.
 */
package jp.co.ralmerix.jointapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start command (see README): starts the stand-in server, launches MainActivity, waits
 * past the splash and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @ClassRule
    public static final ExternalResource STAND_IN_SERVER = TestSupport.server();

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Advances the main looper clock by one second, so delayed splash work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestSupport.waitFor(() -> true);
        StringBuilder screen = new StringBuilder("=== MainActivity ===\n");
        describe(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is described, since the latest dialog may already be
        // dismissed.
        if (dialog != null && dialog.isShowing()) {
            screen.append("--- dialog ---\n");
            describe(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println(screen);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            // Returning here also hides an invisible or gone view's children.
            return;
        }
        // Views without a positive id get an empty name, since only real ids can be looked up as
        // resource entry names.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(' ').append(name).append(": ")
                    .append(((TextView) view).getText())
                    .append(view.isEnabled() ? "" : "  (this tab is on)").append('\n');
        } else if (view instanceof WebView) {
            out.append("WebView ").append(name).append(": ").append(((WebView) view).getUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

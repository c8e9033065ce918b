/*
 * Builds app XML from nested strings, block inside line inside page, writes it as
 * apps/test/app.xml in the app-specific external dir, and starts RuntimeActivity with app id test.
 * The other helpers read the running screen. views and dialogViews collect views of one class
 * depth-first, parent before children, and press, screen and pick build on them, so index 0 is the
 * first match in that order. resource maps a resource id to its path on external storage.
 */
package jp.co.ralmerix.jointapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralmerix.jointapps.lib.data.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Writes app.xml where the download puts it and runs it in RuntimeActivity, as the app does. */
public final class Apps {

    private Apps() {
    }

    /** A block of class blocks.(cls) with type code S, V, O or C and name, value property pairs. */
    public static String block(String cls, String type, String... properties) {
        // For example, block("action.ToastBlock", "V", "text", "x") gives <Block
        // id="jp.co.ralmerix.jointapps.blocks.action.ToastBlock" type="V"><Property
        // name="text">x</Property></Block>.
        StringBuilder xml = new StringBuilder("<Block id=\"jp.co.ralmerix.jointapps.blocks." + cls + "\" type=\"" + type + "\">");
        // Properties are read in pairs, so an odd count makes properties[i + 1] run past the end
        // and throw.
        for (int i = 0; i < properties.length; i += 2) {
            xml.append("<Property name=\"").append(properties[i]).append("\">").append(properties[i + 1]).append("</Property>");
        }
        return xml.append("</Block>").toString();
    }

    public static String line(int order, String... blocks) {
        return "<Line order=\"" + order + "\">" + String.join("", blocks) + "</Line>";
    }

    public static String page(int order, String... lines) {
        return "<Page order=\"" + order + "\">" + String.join("", lines) + "</Page>";
    }

    public static ActivityController<RuntimeActivity> start(String... pages) throws Exception {
        // Pages are joined with newlines inside App, which sits inside JointApp.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JointApp>\n<App>\n" + String.join("\n", pages) + "\n</App>\n</JointApp>\n";
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps/test");
        // Every call writes the same file, so each run replaces the app of the previous one.
        new FileUtil().saveTextFile(new File(dir, "app.xml").getPath(), xml);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RuntimeActivity.class).putExtra("appId", "test");
        // setup() takes the activity through create, start and resume, so its page is built on
        // return.
        return Robolectric.buildActivity(RuntimeActivity.class, intent).setup();
    }

    public static RuntimeActivity run(String... pages) throws Exception {
        return start(pages).get();
    }

    /** Where the download puts resource id. */
    public static File resource(int id) {
        // The folder is the id divided by 10000, so 30041 goes to jointapps/resources/3/30041;
        // parent folders are created so the caller can write the file.
        File file = new File(Environment.getExternalStorageDirectory(), "jointapps/resources/" + (id / 10000) + "/" + id);
        file.getParentFile().mkdirs();
        return file;
    }

    public static void saveImage(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        new FileUtil().saveImageFile(file.getPath(), bitmap);
    }

    /** The views of the given class that the running page shows, in drawing order. */
    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    /** Presses the page's first button. */
    public static void press(Activity activity) {
        // get(0) throws if the page has no Button.
        views(activity, android.widget.Button.class).get(0).performClick();
    }

    /** The bitmap that a ScreenViewBlock (the page's first image view) shows. */
    public static Bitmap screen(Activity activity) {
        return ((android.graphics.drawable.BitmapDrawable) views(activity, android.widget.ImageView.class).get(0).getDrawable()).getBitmap();
    }

    /** The views of the given class in the dialog shown last. */
    public static <T extends View> List<T> dialogViews(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, found);
        return found;
    }

    /** Ticks size button size (if not -1), then taps item position of the shown picker's list or grid. */
    public static void pick(int position, int size) {
        if (size >= 0) {
            // size indexes the dialog's RadioButtons in tree order.
            dialogViews(RadioButton.class).get(size).setChecked(true);
        }
        AbsListView list = dialogViews(AbsListView.class).get(0);
        ListAdapter adapter = list.getAdapter();
        // Builds the item view from the adapter and clicks it as the list would, passing its
        // position and id.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}

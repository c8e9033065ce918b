/*
 * Drives small one-page apps built from block descriptors under Robolectric, and checks what each
 * data block feeds to the view or screen beside it on the same line. Each test builds a page with
 * Apps.page, Apps.line and Apps.block and starts it with Apps.run. It then fires the page with
 * Apps.press, a touch or a dialog pick. Finally it reads back a label's text, a pixel of the
 * screen bitmap, a toast or files under external storage. Image files shared by several tests live
 * in jointapps/cache under external storage, and relative folder and file properties are named
 * against it.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataBlocksTest {

    /**
     * Button trigger placed first in every line that a test fires with Apps.press.
     */
    private static final String BUTTON = block("trigger.ButtonBlock", "S", "label", "次");
    /**
     * Screen view placed after the button, so an image from the data block lands on a bitmap that
     * Apps.screen can read.
     */
    private static final String SCREEN = block("expression.ScreenViewBlock", "O");

    /**
     * Root against which the tests name relative folders and files, such as photos, pic.png and
     * empty, in the blocks' folder and file properties.
     */
    private static File cache() {
        return new File(Environment.getExternalStorageDirectory(), "jointapps/cache");
    }

    private static String label(String data) {
        return line(1, block("expression.LabelViewBlock", "O", "label", "元"), data);
    }

    /**
     * Reads the first TextView, which on the pages built by label() is that label.
     */
    private static String labelText(Activity activity) {
        return views(activity, TextView.class).get(0).getText().toString();
    }

    /** The screen's centre pixel after the button is pressed. */
    private static int pressAndRead(Activity activity) {
        Apps.press(activity);
        Bitmap screen = Apps.screen(activity);
        // Samples the exact middle, for example (240, 400) on a 480x800 bitmap; every test image
        // is one flat colour, so any centred draw shows its colour there.
        return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    @Test
    public void textDataGivesItsTextOrNothing() throws Exception {
        // A text property is passed on unchanged, and with no text the label keeps its own
        // starting text instead of being blanked.
        assertEquals("文字", labelText(Apps.run(page(1, label(block("data.TextDataBlock", "C", "text", "文字"))))));
        assertEquals("元", labelText(Apps.run(page(1, label(block("data.TextDataBlock", "C"))))));
    }

    @Test
    public void timeSourceFormatsNowAndFallsBackOnABadFormat() throws Exception {
        // The expected year comes from the same clock just before the run, so the check only fails
        // if the year turns between the two reads.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals(year, labelText(Apps.run(page(1, label(block("data.TimeSourceBlock", "C", "format", "yyyy"))))));
        // A pattern with an invalid letter makes the block fall back to a full date and time,
        // checked by shape only because the seconds keep moving.
        String text = labelText(Apps.run(page(1, label(block("data.TimeSourceBlock", "C", "format", "yyyyb")))));
        assertTrue(text, text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void dirSourcesGiveTheNextImageInNameOrderEachTrigger() throws Exception {
        File photos = new File(cache(), "photos");
        // Three flat images whose names sort a, b, c, so the colour read back identifies which
        // file was shown.
        Apps.saveImage(new File(photos, "a.png"), 16, 16, Color.RED);
        Apps.saveImage(new File(photos, "b.png"), 16, 16, Color.GREEN);
        Apps.saveImage(new File(photos, "c.png"), 16, 16, Color.BLUE);
        Activity asc = Apps.run(page(1, line(1, BUTTON, SCREEN, block("data.DirAscSourceBlock", "C", "folder", "photos"))));
        // Four presses over three files: ascending name order, then it wraps round to the first
        // file again.
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.RED}) {
            assertEquals(color, pressAndRead(asc));
        }

        // The DCIM folder type is taken from the public DCIM directory, and the source finds the
        // images in its 100ANDRO subfolder.
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "100ANDRO");
        Apps.saveImage(new File(dcim, "DSC_0001.png"), 16, 16, Color.YELLOW);
        Apps.saveImage(new File(dcim, "DSC_0002.png"), 16, 16, Color.MAGENTA);
        Activity desc = Apps.run(page(1, line(1, BUTTON, SCREEN, block("data.DirDescSourceBlock", "C", "folder-type", "DCIM"))));
        // Descending order starts at the highest name, DSC_0002, goes to DSC_0001 and wraps back.
        for (int color : new int[] {Color.MAGENTA, Color.YELLOW, Color.MAGENTA}) {
            assertEquals(color, pressAndRead(desc));
        }

        // An existing but empty folder gives no image, so the screen keeps its white starting
        // fill.
        new File(cache(), "empty").mkdirs();
        Activity empty = Apps.run(page(1, line(1, BUTTON, SCREEN, block("data.DirAscSourceBlock", "C", "folder", "empty"))));
        assertEquals(Color.WHITE, pressAndRead(empty));
    }

    @Test
    public void imageSourceReloadsAChangedCacheFileAndTakesAGalleryPick() throws Exception {
        File picture = new File(cache(), "pic.png");
        // The 640x940 image is only checked at the screen centre.
        Apps.saveImage(picture, 640, 940, Color.RED);
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("data.ImageSourceBlock", "C", "file", "pic.png"))));
        assertEquals(Color.RED, pressAndRead(activity));
        // The file is rewritten in place and its modification time moved 5000 ms later, so on the
        // next press it reads as changed by timestamp as well as by content.
        Apps.saveImage(picture, 16, 16, Color.GREEN);
        picture.setLastModified(picture.lastModified() + 5000);
        assertEquals(Color.GREEN, pressAndRead(activity));

        File picked = new File(cache(), "picked.png");
        Apps.saveImage(picked, 16, 16, Color.BLUE);
        // In gallery mode the first press draws nothing and instead starts a pick activity for a
        // result.
        activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("data.ImageSourceBlock", "C", "gallery", "1"))));
        assertEquals(Color.WHITE, pressAndRead(activity));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivering RESULT_OK with a file URI draws the picked image straight away, with no
        // further press.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap screen = Apps.screen(activity);
        assertEquals(Color.BLUE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));

        // A 1280x200 image is sent through IntentSendBlock. The started intent wraps the send
        // intent in EXTRA_INTENT, and the streamed file is scaled to the display width, for
        // example 1280 down to 480.
        Apps.saveImage(new File(cache(), "wide.png"), 1280, 200, Color.RED);
        activity = Apps.run(page(1, line(1, BUTTON, block("data.ImageSourceBlock", "C", "file", "wide.png"), block("action.IntentSendBlock", "V"))));
        Apps.press(activity);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Bitmap sent = android.graphics.BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), sent.getWidth());
    }

    @Test
    public void imageSaveWritesTheNextCameraNameInDcim() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM is created before the run; the save block writes into its 100ANDRO subfolder.
        dcim.mkdirs();
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("action.ScreenCaptureBlock", "V"),
                block("data.ImageSaveBlock", "C", "folder-type", "DCIM"))));
        // The first press captures the screen and saves it, which is confirmed by the toast text.
        Apps.press(activity);
        assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
        // The second press takes the next number, so the files count up as DSC_0001 and DSC_0002
        // instead of overwriting each other.
        Apps.press(activity);
        assertTrue(new File(dcim, "100ANDRO/DSC_0001.jpg").isFile());
        assertTrue(new File(dcim, "100ANDRO/DSC_0002.jpg").isFile());
        // The newest file is also passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dcim, "100ANDRO/DSC_0002.jpg").getPath()));
    }

    /**
     * Latest dialog from any source, cast because the pickers in these tests open AlertDialogs.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void penSourceListsThePensAndSendsThePickedOne() throws Exception {
        // The pen picker opens its dialog as soon as the page runs, with no trigger on the line.
        Activity activity = Apps.run(page(1, line(1, block("expression.LabelViewBlock", "O"), block("data.PenSourceBlock", "C"))));
        AbsListView list = Apps.dialogViews(AbsListView.class).get(0);
        // Forty-four pens are listed, and row 7's icon has a red centre.
        assertEquals(44, list.getAdapter().getCount());
        ImageView icon = (ImageView) ((android.view.ViewGroup) list.getAdapter().getView(7, null, list)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // After the pick the label receives the pen as comma-separated fields and the dialog
        // closes.
        Apps.pick(18, 3);
        assertEquals("エンボス赤色,#FFFF0000,24.0,EMBOSS", labelText(activity));
        assertTrue(!dialog().isShowing());
    }

    /** A resource picker in a line with a screen; each button press asks the picker again. */
    private static Activity pickerApp(String picker) throws Exception {
        // Every picker page shares this layout, so stampOnNextTouch always finds the screen and
        // its touch layer in the same places.
        return Apps.run(page(1, line(1, BUTTON, SCREEN, picker)));
    }

    @Test
    public void stampResourceGivesThePickedStampAtItsSizeOnTheNextRequest() throws Exception {
        // Two stamp images are stored under the resource ids listed in the source property, so the
        // list shows one row per id.
        Apps.saveImage(Apps.resource(30030), 40, 40, Color.RED);
        Apps.saveImage(Apps.resource(30031), 40, 40, Color.BLUE);
        Activity activity = pickerApp(block("data.StampResourceBlock", "C", "source", "30030,30031"));
        Apps.press(activity);
        assertEquals(2, Apps.dialogViews(AbsListView.class).get(0).getAdapter().getCount());
        // Picking draws nothing yet: the screen stays white until the next touch.
        Apps.pick(1, 3);
        Bitmap screen = Apps.screen(activity);
        assertEquals(Color.WHITE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        // The touch draws the second stamp, which is blue.
        assertEquals(Color.BLUE, stampOnNextTouch(activity));
    }

    /** The picked image reaches the line with the next touch of the screen. */
    private static int stampOnNextTouch(Activity activity) {
        // On these pages the first ImageView is the screen bitmap and the second is the layer over
        // it that takes touches.
        ImageView layer = views(activity, ImageView.class).get(1);
        // A single ACTION_DOWN at (1, 1) is enough; no move or up event follows.
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Bitmap screen = Apps.screen(activity);
        return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    @Test
    public void frameResourceSendsThePickedFrameAtScreenSizeAtOnce() throws Exception {
        // A 32x48 frame is stretched over the whole screen as soon as it is picked. Both corners,
        // one pixel in from each edge, therefore come out green.
        Apps.saveImage(Apps.resource(30032), 32, 48, Color.GREEN);
        Activity activity = pickerApp(block("data.FrameResourceBlock", "C", "source", "30032"));
        Apps.press(activity);
        Apps.pick(0, -1);
        Bitmap screen = Apps.screen(activity);
        assertEquals(Color.GREEN, screen.getPixel(1, 1));
        assertEquals(Color.GREEN, screen.getPixel(screen.getWidth() - 2, screen.getHeight() - 2));
    }

    @Test
    public void decoResourceGivesThePickedDecoOnTheNextRequest() throws Exception {
        // Unlike the frame, the deco is drawn only on the next touch, just as a stamp is.
        Apps.saveImage(Apps.resource(30033), 60, 30, Color.MAGENTA);
        Activity activity = pickerApp(block("data.DecoResourceBlock", "C", "source", "30033"));
        Apps.press(activity);
        Apps.pick(0, -1);
        assertEquals(Color.MAGENTA, stampOnNextTouch(activity));
    }

    @Test
    public void textStampDrawsTypedTextInTheChosenColourAndRefusesEmptyText() throws Exception {
        Activity activity = pickerApp(block("data.TextStampResourceBlock", "C"));
        Apps.press(activity);
        Button done = null;
        // The done button is found by its text among all dialog buttons; if several match, the
        // last one wins.
        for (Button button : Apps.dialogViews(Button.class)) {
            if ("入力完了".equals(button.getText().toString())) {
                done = button;
            }
        }
        // Done with no text shows a toast and keeps the dialog open.
        done.performClick();
        assertEquals("文字を入力してください。", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // Types WWW and checks the fourth radio option; that option's effect is not asserted.
        Apps.dialogViews(EditText.class).get(0).setText("WWW");
        Apps.dialogViews(RadioButton.class).get(3).setChecked(true);
        android.widget.GridView colors = Apps.dialogViews(android.widget.GridView.class).get(0);
        // room for one row of colours only, scrolled to the second row
        colors.getLayoutParams().height = 60;
        // Layout has to run before setSelection and again after it, so that the grid has children
        // for the scrolled-to position.
        colors.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        colors.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // The child index is offset by the first visible position: if the visible row starts at
        // position 5, colour 6 is child 1.
        colors.performItemClick(colors.getChildAt(6 - colors.getFirstVisiblePosition()), 6, 6);
        done.performClick();
        assertTrue(!dialog().isShowing());
        stampOnNextTouch(activity);
        Bitmap screen = Apps.screen(activity);
        // Counts strongly red pixels; more than 1000 shows the typed text was drawn in the colour
        // at position 6, which must draw red.
        int red = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int pixel = screen.getPixel(x, y);
                red += Color.red(pixel) > 200 && Color.green(pixel) < 80 ? 1 : 0;
            }
        }
        assertTrue(red > 1000);
    }
}

/*
 * Checks the expression blocks that create a page's views: a label, an image view, a web view, the
 * drawing screen and a camera preview. Each test builds a one-line page, starts it with Apps.run
 * and finds the created view through Apps.views. It then presses the button, so that a data block
 * on the same line replaces what the view shows. Two Robolectric camera shadows, chosen per test
 * with Config, set how Camera behaves. One focuses and shoots a fixed picture, and the other makes
 * opening return null.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpressionBlocksTest {

    /**
     * Button trigger with the given label, fired by Apps.press.
     */
    private static String button(String label) {
        return block("trigger.ButtonBlock", "S", "label", label);
    }

    @Test
    public void labelTakesColorSizeAndFontThenTextReplacesIt() throws Exception {
        // A font file from the test resources is copied to resource id 30010, which the label's
        // font-family names; REPLACE_EXISTING lets a rerun overwrite it.
        try (InputStream font = getClass().getResourceAsStream("/font.ttf")) {
            Files.copy(font, Apps.resource(30010).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        RuntimeActivity activity = Apps.run(page(1, line(1, button("変える"),
                block("expression.LabelViewBlock", "O", "label", "はじめ", "color", "#FF0000FF", "font-size", "24", "font-family", "30010"),
                block("data.TextDataBlock", "C", "text", "かわった"))));
        TextView label = views(activity, TextView.class).get(0);
        assertEquals("はじめ", label.getText().toString());
        // #FF0000FF is read as alpha, red, green, blue, so the label is opaque blue.
        assertEquals(Color.BLUE, label.getCurrentTextColor());
        // Text size is stored in pixels, so dividing by scaledDensity gives back the 24 set on the
        // block.
        assertEquals(24f, label.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // Only that some font other than the default was applied is checked.
        assertNotEquals(Typeface.DEFAULT, label.getTypeface());
        Apps.press(activity);
        assertEquals("かわった", label.getText().toString());
    }

    @Test
    public void imageViewShowsItsBackgroundResource() throws Exception {
        Apps.saveImage(Apps.resource(30011), 20, 20, Color.GREEN);
        RuntimeActivity activity = Apps.run(page(1, line(1, block("expression.ImageViewBlock", "O", "background", "30011"))));
        ImageView image = views(activity, ImageView.class).get(0);
        // The 20x20 resource image is the view's drawable and is checked at its centre, (10, 10).
        assertEquals(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void webViewLoadsItsUrlThenTextAsUrl() throws Exception {
        RuntimeActivity activity = Apps.run(page(1, line(1, button("移動"),
                block("expression.WebViewBlock", "O", "url", "http://localhost:18080/news"),
                block("data.TextDataBlock", "C", "text", "http://localhost:18080/search"))));
        WebView web = views(activity, WebView.class).get(0);
        // The url property loads when the page starts; the press then loads the TextDataBlock text
        // as the new URL.
        assertEquals("http://localhost:18080/news", shadowOf(web).getLastLoadedUrl());
        Apps.press(activity);
        assertEquals("http://localhost:18080/search", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void screenIsWhiteSendsTouchesAndDrawsBitmapsItIsGiven() throws Exception {
        Apps.saveImage(Apps.resource(30012), 16, 16, Color.RED);
        RuntimeActivity activity = Apps.run(page(1, line(1, button("描く"),
                block("expression.ScreenViewBlock", "O"),
                block("data.ImageSourceBlock", "C", "resource", "30012"),
                block("action.ToastBlock", "V", "text", "タッチ"))));
        // Index 0 is the screen bitmap view and index 1 is the layer above it that receives
        // touches.
        ImageView screen = views(activity, ImageView.class).get(0);
        ImageView layer = views(activity, ImageView.class).get(1);
        // The bitmap is fetched once and read again after the press, so the press must draw into
        // this same bitmap.
        Bitmap pixels = ((BitmapDrawable) screen.getDrawable()).getBitmap();
        assertEquals(Color.WHITE, pixels.getPixel(5, 5));
        Apps.press(activity);
        assertEquals(Color.RED, pixels.getPixel(pixels.getWidth() / 2, pixels.getHeight() / 2));

        // Toasts are reset first, so only the toast fired by the touch through ToastBlock can
        // match.
        ShadowToast.reset();
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("タッチ", ShadowToast.getTextOfLatestToast());
    }

    /** The device camera: focuses at once and takes a 40x30 blue JPEG. */
    @Implements(Camera.class)
    public static class ShadowTakingCamera extends ShadowCamera {
        /**
         * The camera this shadow is attached to, handed back to each callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports a successful focus synchronously, before autoFocus returns.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with a 40x30 picture, so the saved size shows
            // whether it was turned.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Test
    @Config(shadows = ShadowTakingCamera.class)
    public void cameraPreviewsAndSendsTheCaptureAsImage() throws Exception {
        // Registers one back-facing camera at index 0 for the block to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        RuntimeActivity activity = Apps.run(page(1, line(1, button("撮る"),
                block("expression.CameraBlock", "O"),
                block("action.PhotographBlock", "V"),
                block("data.ImageSaveBlock", "C", "file", "shot.png", "compress-format", "PNG"))));
        SurfaceView preview = views(activity, SurfaceView.class).get(0);
        // The fake surface holder never creates its surface itself, so every registered callback
        // is told here, which starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Apps.press(activity);
        // A relative file name is saved under jointapps/cache in external storage.
        File shot = new File(android.os.Environment.getExternalStorageDirectory(), "jointapps/cache/shot.png");
        assertTrue(shot.isFile());
        Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
        // the preview turns the picture a quarter round
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // JPEG shifts colours slightly, so the channels are checked with a margin; (15, 20) is the
        // middle of the 30x40 result.
        int pixel = saved.getPixel(15, 20);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);

        // held in landscape, the picture keeps its own orientation
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The surface is created again after the rotation, so the preview picks up the new display
        // rotation before the next shot.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Apps.press(activity);
        // The picture comes back at its original width of 40.
        assertEquals(40, BitmapFactory.decodeFile(shot.getPath()).getWidth());
    }

    /** A device without a camera. */
    @Implements(Camera.class)
    public static class ShadowNoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Returning null makes the device look as if it has no camera.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoCamera.class)
    public void cameraOnADeviceWithoutOneShowsAndSendsNothing() throws Exception {
        RuntimeActivity activity = Apps.run(page(1, line(1, button("撮る"),
                block("expression.CameraBlock", "O"),
                block("action.PhotographBlock", "V"),
                block("data.ImageSaveBlock", "C", "file", "none.png"))));
        // No preview view is added, and a press saves no file.
        assertTrue(views(activity, SurfaceView.class).isEmpty());
        Apps.press(activity);
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "jointapps/cache/none.png").exists());
    }
}

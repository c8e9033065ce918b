/*
 * Runs one-page apps built from block XML in RuntimeActivity under Robolectric and checks what
 * each action block does. Most tests press the trigger button or touch the second image view,
 * which lies over the screen view and catches strokes. They then read the screen bitmap, cache
 * files, started intents or shadowed media objects. Two custom shadows record the MediaRecorder
 * that starts and the SoundPool that loads, through static fields that tests read and reset.
 * Pickers that a block opens are answered with Apps.pick before touching.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActionBlocksTest {

    /**
     * A trigger whose button is the page's first button, so Apps.press clicks it.
     */
    private static final String BUTTON = block("trigger.ButtonBlock", "S", "label", "実行");
    private static final String SCREEN = block("expression.ScreenViewBlock", "O");

    /**
     * Files the blocks save or read by name live under jointapps/cache on external storage; for
     * example cache("photo.png") is jointapps/cache/photo.png.
     */
    private static File cache(String name) {
        return new File(Environment.getExternalStorageDirectory(), "jointapps/cache/" + name);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // Index 1 is the image view after the screen view in drawing order; the event uses down
        // time 0, event time 0 and no meta state.
        views(activity, ImageView.class).get(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void toastShowsTextFromDataElseItsText() throws Exception {
        // The same toast block runs twice: with a text data block in the line the data's text
        // wins, and without one the block's own text property is shown.
        String toast = block("action.ToastBlock", "V", "text", "既定");
        Apps.press(Apps.run(page(1, line(1, BUTTON, toast, block("data.TextDataBlock", "C", "text", "データ")))));
        assertEquals("データ", ShadowToast.getTextOfLatestToast());
        Apps.press(Apps.run(page(1, line(1, BUTTON, toast))));
        assertEquals("既定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentSendOffersTheScreenAsJpegAndTheTexts() throws Exception {
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("action.IntentSendBlock", "V"),
                block("data.TextDataBlock", "C", "text", "見てください"))));
        Apps.press(activity);
        // The send intent is wrapped in a chooser, so the test unwraps EXTRA_INTENT before
        // checking it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("見てください", send.getStringExtra(Intent.EXTRA_TEXT));
        // The type stays text/plain even though a JPEG stream is attached.
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image = BitmapFactory.decodeFile(stream.getPath());
        assertTrue(stream.getPath().endsWith(".jpg"));
        // The attached image has the screen bitmap's width, so the screen is saved at its own
        // width.
        assertEquals(Apps.screen(activity).getWidth(), image.getWidth());
    }

    @Test
    public void photographSavesTheLinesBitmap() throws Exception {
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("action.PhotographBlock", "V"),
                block("data.ImageSaveBlock", "C", "file", "photo.png", "compress-format", "PNG"))));
        Apps.press(activity);
        Bitmap saved = BitmapFactory.decodeFile(cache("photo.png").getPath());
        assertEquals(Apps.screen(activity).getWidth(), saved.getWidth());
        // Pixel (3,3) is white, the colour of the untouched screen that the other tests also rely
        // on.
        assertEquals(Color.WHITE, saved.getPixel(3, 3));
    }

    @Test
    public void screenCaptureSavesOncePerTrigger() throws Exception {
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN, block("action.ScreenCaptureBlock", "V"),
                block("data.ImageSaveBlock", "C", "file", "capture.jpg"))));
        Apps.press(activity);
        // delete returning true proves the first press wrote the file; removing it lets the next
        // checks see whether another save happens.
        assertTrue(cache("capture.jpg").delete());
        // A touch on the overlay is not a trigger, so no file appears; only the next press saves
        // again.
        touch(activity, MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(cache("capture.jpg").exists());
        Apps.press(activity);
        assertTrue(cache("capture.jpg").exists());
    }

    @Test
    public void frameDrawPutsTheChosenFrameOverTheScreen() throws Exception {
        // A 20 by 20 frame: a 2-pixel green border around a transparent 16 by 16 middle (x and y
        // from 2 to 17).
        Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        for (int x = 2; x < 18; x++) {
            for (int y = 2; y < 18; y++) {
                frame.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        // resource(30040) puts the frame at jointapps/resources/3/30040, since 30040 / 10000 = 3,
        // under the id the block's source property names.
        new jp.co.ralmerix.jointapps.lib.data.FileUtil().saveImageFile(Apps.resource(30040).getPath(), frame);
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN,
                block("data.FrameResourceBlock", "C", "source", "30040"), block("action.FrameDrawBlock", "V"))));
        Apps.press(activity);
        // Picks the first frame; size -1 leaves the picker's size buttons alone.
        Apps.pick(0, -1);
        Bitmap screen = Apps.screen(activity);
        // The border shows at (1,1) while the transparent middle leaves the centre white, so the
        // frame is drawn over the screen instead of replacing it.
        assertEquals(Color.GREEN, screen.getPixel(1, 1));
        assertEquals(Color.WHITE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }

    @Test
    public void penDrawsTheStrokeInThePensColourAndWidthOntoTheScreen() throws Exception {
        Activity activity = Apps.run(page(1, line(1, SCREEN, block("data.PenSourceBlock", "C"), block("action.PenDrawBlock", "V"))));
        // Chooses pen 1 with size button 3 before drawing.
        Apps.pick(1, 3);
        touch(activity, MotionEvent.ACTION_DOWN, 40, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 120, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 200, 100);
        // While the finger is down, the stroke lives on the overlay's bitmap.
        Bitmap layer = ((BitmapDrawable) views(activity, ImageView.class).get(1).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, layer.getPixel(80, 100));
        touch(activity, MotionEvent.ACTION_UP, 200, 100);
        // On ACTION_UP the overlay is cleared and the stroke is copied onto the screen bitmap.
        assertEquals(Color.TRANSPARENT, layer.getPixel(80, 100));
        assertEquals(Color.BLUE, Apps.screen(activity).getPixel(80, 100));
        // Blue 10 pixels below the line but white 16 below bounds the chosen width between those
        // two offsets.
        assertEquals(Color.BLUE, Apps.screen(activity).getPixel(80, 110));
        assertEquals(Color.WHITE, Apps.screen(activity).getPixel(80, 116));

        activity = Apps.run(page(1, line(1, SCREEN, block("data.PenSourceBlock", "C"), block("action.PenDrawBlock", "V"))));
        // Pen 34 at the same size gives a soft edge: 16 pixels below the line is tinted rather
        // than white, and bluer than red.
        Apps.pick(34, 3);
        touch(activity, MotionEvent.ACTION_DOWN, 40, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 200, 100);
        touch(activity, MotionEvent.ACTION_UP, 200, 100);
        int blurred = Apps.screen(activity).getPixel(80, 116);
        assertTrue(Integer.toHexString(blurred), blurred != Color.WHITE && Color.blue(blurred) > Color.red(blurred));

        // With no pen source, the pen comes from a comma-separated text value, and the stroke is
        // expected in red.
        activity = Apps.run(page(1, line(1, SCREEN, block("data.TextDataBlock", "C", "text", "ペン,あお,10"), block("action.PenDrawBlock", "V"))));
        touch(activity, MotionEvent.ACTION_DOWN, 40, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 200, 100);
        touch(activity, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(Color.RED, Apps.screen(activity).getPixel(80, 100));
    }

    @Test
    public void stampFollowsTheTouchAndLandsCentredThere() throws Exception {
        // A solid red 20 by 20 stamp at resource 30041.
        Apps.saveImage(Apps.resource(30041), 20, 20, Color.RED);
        Activity activity = Apps.run(page(1, line(1, SCREEN,
                block("data.StampResourceBlock", "C", "source", "30041"), block("action.StampDrawBlock", "V"))));
        Apps.pick(0, 2);
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        touch(activity, MotionEvent.ACTION_MOVE, 150, 200);
        Bitmap layer = ((BitmapDrawable) views(activity, ImageView.class).get(1).getDrawable()).getBitmap();
        // During the move the stamp follows the finger on the overlay and leaves nothing at the
        // down point.
        assertEquals(Color.RED, layer.getPixel(150, 200));
        assertEquals(Color.TRANSPARENT, layer.getPixel(100, 100));
        touch(activity, MotionEvent.ACTION_UP, 150, 200);
        Bitmap screen = Apps.screen(activity);
        // Centred on (150,200), the 20-pixel stamp spans x 140–159 and y 190–209, so (141,191) and
        // (158,208) are red and (138,188), just outside, stays white.
        assertEquals(Color.RED, screen.getPixel(141, 191));
        assertEquals(Color.RED, screen.getPixel(158, 208));
        assertEquals(Color.WHITE, screen.getPixel(138, 188));
        assertEquals(Color.WHITE, screen.getPixel(100, 100));
    }

    @Test
    public void decoDrawsItsTwoPensInTurnAlongTheStroke() throws Exception {
        // A 30 by 20 image, red in its first 20 columns and blue in its last 10; these two colours
        // are the two pens the deco alternates.
        Bitmap deco = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        deco.eraseColor(Color.RED);
        for (int x = 20; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                deco.setPixel(x, y, Color.BLUE);
            }
        }
        new jp.co.ralmerix.jointapps.lib.data.FileUtil().saveImageFile(Apps.resource(30042).getPath(), deco);
        Activity activity = Apps.run(page(1, line(1, SCREEN,
                block("data.DecoResourceBlock", "C", "source", "30042"), block("action.DecoDrawBlock", "V"))));
        Apps.pick(0, 3);
        touch(activity, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity, MotionEvent.ACTION_MOVE, 150, 150);
        touch(activity, MotionEvent.ACTION_MOVE, 250, 250);
        touch(activity, MotionEvent.ACTION_UP, 250, 250);
        Bitmap screen = Apps.screen(activity);
        // The first stroke runs red, blue, red along the diagonal, taking the pens in turn at the
        // sampled points.
        assertEquals(Color.RED, screen.getPixel(50, 50));
        assertEquals(Color.BLUE, screen.getPixel(150, 150));
        assertEquals(Color.RED, screen.getPixel(250, 250));
        touch(activity, MotionEvent.ACTION_DOWN, 60, 350);
        touch(activity, MotionEvent.ACTION_MOVE, 200, 350);
        touch(activity, MotionEvent.ACTION_MOVE, 300, 350);
        touch(activity, MotionEvent.ACTION_UP, 300, 350);
        screen = Apps.screen(activity);
        // The second stroke starts blue, so the alternation carries on from the previous stroke
        // instead of restarting.
        assertEquals(Color.BLUE, screen.getPixel(60, 350));
        assertEquals(Color.RED, screen.getPixel(200, 350));
        assertEquals(Color.BLUE, screen.getPixel(300, 350));
    }

    /**
     * Saves a 16 by 16 image of rgb(200,40,40) as resource 30043, runs the named filter block on
     * it with a press, and returns the screen's centre pixel.
     */
    private static int filtered(String filter) throws Exception {
        Apps.saveImage(Apps.resource(30043), 16, 16, Color.rgb(200, 40, 40));
        Activity activity = Apps.run(page(1, line(1, BUTTON, SCREEN,
                block("data.ImageSourceBlock", "C", "resource", "30043"), block("action." + filter, "V"))));
        Apps.press(activity);
        Bitmap screen = Apps.screen(activity);
        return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    @Test
    public void grayscaleConvertsTheBitmaps() throws Exception {
        int pixel = filtered("GrayscaleImageBlock");
        // Channels equal within 1 show a gray result.
        assertEquals(Color.red(pixel), Color.green(pixel), 1);
        assertEquals(Color.green(pixel), Color.blue(pixel), 1);
        // The range 50 to 150 excludes both the source red 200 and the source green 40, so the
        // value must mix the channels.
        assertTrue(Color.red(pixel) > 50 && Color.red(pixel) < 150);
    }

    @Test
    public void sepiaConvertsTheBitmaps() throws Exception {
        int pixel = filtered("SepiaImageBlock");
        // Sepia keeps red above green above blue.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));
        // Red below 200 and green above 40 show that both channels moved from the source colour.
        assertTrue(Color.red(pixel) < 200 && Color.green(pixel) > 40);
    }

    @Test
    public void soundPlayTogglesAndLoops() throws Exception {
        File sound = cache("song.mp3");
        sound.getParentFile().mkdirs();
        // An empty file is enough because ShadowMediaPlayer plays from the media info registered
        // for the path: 1000 ms long, with no prepare delay.
        sound.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects each MediaPlayer created, so the test can inspect the one the block makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity activity = Apps.run(page(1, line(1, BUTTON, block("action.SoundPlayBlock", "V", "file", "song.mp3", "loop", "1"))));
        Apps.press(activity);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // Idling 2500 ms runs past the 1000 ms length, so still playing shows that the loop
        // property took effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isPlaying());
        // A second press toggles playback off.
        Apps.press(activity);
        assertFalse(player.isPlaying());
    }

    /** The microphone: remembers the recorder that starts; with unwritable set, the next prepare fails. */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * These are static so the test can read them, and they persist between tests, so a test
         * sets them before use.
         */
        static MediaRecorder started = null;
        static boolean unwritable = false;
        @RealObject
        private MediaRecorder recorder;

        @Implementation
        protected void prepare() {
            if (unwritable) {
                // Cleared before throwing, so only the next prepare fails and the one after it
                // works.
                unwritable = false;
                throw new IllegalStateException("unwritable");
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            super.start();
            // Stored only after super.start returns, so a start that throws leaves started
            // unchanged.
            started = recorder;
        }
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void soundRecordRecordsToTheCacheFileUntilTheNextTrigger() throws Exception {
        Activity activity = Apps.run(page(1, line(1, BUTTON, block("action.SoundRecordBlock", "V", "file", "voice/memo.m4a"))));
        Apps.press(activity);
        // The recorder that started is the one the block made; its shadow reports state, output
        // path and audio source.
        ShadowMediaRecorder recorder = shadowOf(ShadowMicrophone.started);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(cache("voice/memo.m4a").getPath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        Apps.press(activity);
        // The second press stops and releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        ShadowMicrophone.started = null;
        ShadowMicrophone.unwritable = true;
        // The failing prepare means no recorder starts on this press.
        Apps.press(activity);
        assertNull(ShadowMicrophone.started);
        // The next press starts recording, so a failed start does not leave the block waiting to
        // stop.
        Apps.press(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(ShadowMicrophone.started).getState());
    }

    /** The sound pool: remembers the pool that loads. */
    @Implements(SoundPool.class)
    public static class ShadowLoadingSoundPool extends ShadowSoundPool {
        static ShadowSoundPool loading = null;

        @Implementation
        protected int load(String path, int priority) {
            // Stores this shadow before loading, so the test can fire the load callback on it.
            loading = this;
            return super.load(path, priority);
        }
    }

    @Test
    @Config(shadows = ShadowLoadingSoundPool.class)
    public void soundEffectPlaysWhenLoadedAndOnEachLaterTrigger() throws Exception {
        File sound = Apps.resource(30044);
        sound.createNewFile();
        Activity activity = Apps.run(page(1, line(1, BUTTON, block("action.SoundEffectBlock", "V", "source", "30044"))));
        Apps.press(activity);
        ShadowSoundPool pool = ShadowLoadingSoundPool.loading;
        // Nothing plays until the pool reports the load.
        assertFalse(pool.wasPathPlayed(sound.getAbsolutePath()));
        // Reporting a successful load triggers the first playback.
        pool.notifyPathLoaded(sound.getAbsolutePath(), true);
        assertEquals(1, pool.getPathPlaybacks(sound.getAbsolutePath()).size());
        Apps.press(activity);
        // A later press plays the loaded sound again without waiting for another load.
        assertEquals(2, pool.getPathPlaybacks(sound.getAbsolutePath()).size());
    }
}

/*
 * Drives the trigger blocks (button, timer, shake and GPS radar) through one-line apps, feeding
 * them touch events, real time, sensor events and locations via Robolectric. Every trigger line
 * ends in TOAST, so ShadowToast's count tells how many times a line ran.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import jp.co.ralmerix.jointapps.lib.data.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TriggerBlocksTest {

    /**
     * Shows a toast each time its line runs, so shownToastCount is the number of firings.
     */
    private static final String TOAST = block("action.ToastBlock", "V", "text", "発火");

    @Test
    public void buttonShowsLabelSwapsImagesOnPressAndRunsItsLine() throws Exception {
        // Resource 30001 is red and 30002 blue; the button takes 30001 as "button-on" and 30002 as
        // "button-off".
        Apps.saveImage(Apps.resource(30001), 10, 10, Color.RED);
        Apps.saveImage(Apps.resource(30002), 10, 10, Color.BLUE);
        RuntimeActivity activity = Apps.run(page(1, line(1,
                block("trigger.ButtonBlock", "S", "label", "押す", "x-position", "20", "y-position", "40",
                        "width", "150", "height", "60", "button-on", "30001", "button-off", "30002"),
                block("expression.LabelViewBlock", "O", "label", "まだ"),
                block("data.TextDataBlock", "C", "text", "押された"))));
        Button button = views(activity, Button.class).get(0);
        TextView label = views(activity, TextView.class).get(0);
        assertEquals("押す", button.getText().toString());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals(150, params.width);
        assertEquals(60, params.height);
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        // At rest the button shows the "button-off" picture.
        assertEquals(Color.BLUE, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(5, 5));
        assertEquals("まだ", label.getText().toString());

        // Touch down swaps in the "button-on" picture and touch up swaps it back. Neither touch
        // runs the line; only performClick does.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Color.RED, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(5, 5));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Color.BLUE, ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(5, 5));
        button.performClick();
        // The click runs the line, and the text block's value replaces the label's text.
        assertEquals("押された", label.getText().toString());
    }

    @Test
    public void timerFiresEachIntervalAndStopsAfterRepeat() throws Exception {
        // Interval 1 and repeat 2.
        Apps.run(page(1, line(1, block("trigger.TimerBlock", "S", "interval", "1", "repeat", "2"), TOAST)));
        long start = System.currentTimeMillis();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        long took = System.currentTimeMillis() - start;
        // Two firings about 2000 ms after the start, within 600 ms, so the interval is counted in
        // seconds.
        assertEquals(2000, took, 600);
        // Waits 1.5 s more, past where a third firing would fall, then drains the looper once; the
        // count staying at 2 shows the repeat limit.
        Thread.sleep(1500);
        TestSupport.waitFor(() -> true);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void shakeFiresAfterCountShakesButNotOnStillReadings() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Apps.run(page(1, line(1, block("trigger.ShakeBlock", "S", "count", "2"), TOAST)));

        // Still readings carry gravity alone. Each shake set swings x between +12 and −12, and the
        // count is checked after each round: 0 after the still round, 0 after the first shake and
        // 1 after the second, since count is 2.
        float[][] still = {{0, 9.8f, 0}, {0, 9.8f, 0}, {0, 9.8f, 0}};
        float[][] shake = {{12, 0, 0}, {-12, 9.8f, 5}, {12, 0, -5}};
        int[] expected = {0, 0, 1};
        float[][][] rounds = {still, shake, shake};
        for (int round = 0; round < rounds.length; round++) {
            for (float[] values : rounds[round]) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
            }
            // Each round ends with a 120 ms pause and a still reading before the count is checked.
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
            assertEquals("round " + round, expected[round], ShadowToast.shownToastCount());
        }
    }

    @Test
    public void gpsRadarFiresWithinDistanceOfABeaconPlaceOnce() throws Exception {
        // Resource 30003's folder holds a single place at 駅.
        new FileUtil().saveTextFile(new File(Apps.resource(30003).getPath() + ".dir/doc.kml").getPath(),
                "<kml><Document><Placemark><name>駅</name><Point><coordinates>139.7671,35.6812,0</coordinates></Point></Placemark></Document></kml>");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Apps.run(page(1, line(1, block("trigger.GpsRadarBlock", "S", "beacon", "30003", "distance", "100"), TOAST)));

        // The first point is about 6.4 km from 駅 (0.0188° of latitude ≈ 2.1 km and 0.0671° of
        // longitude ≈ 6.1 km at this latitude), so nothing fires. The second is about 35 m away,
        // inside 100 m, so it fires once. The third is on the spot, yet the count stays at 1.
        double[][] fixes = {{35.70, 139.70}, {35.6815, 139.7670}, {35.6812, 139.7671}};
        int[] expected = {0, 1, 1};
        for (int i = 0; i < fixes.length; i++) {
            shadowOf(locations).simulateLocation(at(fixes[i][0], fixes[i][1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("fix " + i, expected[i], ShadowToast.shownToastCount());
        }
    }

    private static Location at(double latitude, double longitude) {
        // Moves the looper's clock on by 2 seconds before each location is stamped, so every
        // location carries a later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}

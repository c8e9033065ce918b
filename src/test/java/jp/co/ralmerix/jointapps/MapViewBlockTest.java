/*
 * Exercises the map blocks end to end: each test builds pages of block lines with the Apps
 * helpers, starts RuntimeActivity, and reads the map back as the text rows that the GoogleMap
 * class under stubs draws. writeMapResource puts a two-place KML into resource 30020's folder
 * before every test, and destroyApp tears the activity down after it. The class rule keeps
 * StubServer running for the upload test. Saving runs off the main thread, so the save tests poll
 * with TestSupport.waitFor until the toast appears.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.ralmerix.jointapps.lib.data.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapViewBlockTest {

    /**
     * The tests put this block in every line that acts on a map, after any trigger block in that
     * line.
     */
    private static final String MAP = block("expression.MapViewBlock", "O");
    /**
     * Points at resource 30020; writeMapResource fills that resource's ".dir" folder, which is
     * where the two places in these tests come from.
     */
    private static final String SOURCE = block("data.MapSourceBlock", "C", "source", "30020");

    /**
     * Set by run and read by destroyApp. It is null until run is called, so a test that never
     * calls run would fail with a NullPointerException in destroyApp.
     */
    private ActivityController<RuntimeActivity> controller = null;

    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    @ClassRule
    public static final ExternalResource STAND_IN_SERVER = TestSupport.server();

    /**
     * Only the latest controller is kept, so a test that starts a second app must call destroyApp
     * first or the earlier activity is never destroyed.
     */
    private RuntimeActivity run(String... pages) throws Exception {
        controller = Apps.start(pages);
        return controller.get();
    }

    /** Pins are kept in static maps until the app is destroyed. */
    @After
    public void destroyApp() {
        // Lifecycle steps in the order Robolectric's controller expects. Tests that call this
        // midway still get it again from @After, on the newer controller.
        controller.pause().stop().destroy();
    }

    /** 塔's image file is missing. */
    @Before
    public void writeMapResource() throws Exception {
        // KML coordinates are longitude,latitude,altitude, so 駅 sits at latitude 35.6812 and
        // longitude 139.7671. That is why the camera rows read "camera 35.6812,139.7671". 駅 has no
        // image at all.
        new FileUtil().saveTextFile(Apps.resource(30020).getPath() + ".dir/doc.kml", "<kml><Document>"
                + "<Placemark><name>駅</name><description>駅です</description><Point><coordinates>139.7671,35.6812,0</coordinates></Point></Placemark>"
                + "<Placemark><name>塔</name><description>塔です</description><imageUri>gone.png</imageUri><Point><coordinates>139.7454,35.6586,0</coordinates></Point></Placemark>"
                + "</Document></kml>");
    }

    /** The stand-in map's rows: the camera, then one per marker, then the info window's texts. */
    private static List<String> rows(Activity activity) {
        // The order comes from views, and the list assertions depend on it.
        List<String> texts = new ArrayList<String>();
        for (TextView view : views(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static TextView row(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        // The message lists every row, so a failed lookup shows what the screen held.
        throw new AssertionError(text + " not in " + rows(activity));
    }

    @Test
    public void placesMoveTheCameraArePinnedAndTapsUnpinThem() throws Exception {
        RuntimeActivity activity = run(page(1,
                line(1, MAP, SOURCE),
                line(2, MAP, SOURCE, block("action.MapPinBlock", "V")),
                line(3, MAP, block("action.MapUnpinBlock", "V"))));
        // No marker has been tapped yet, so no info window texts follow the pin rows.
        assertEquals(List.of("camera 35.6812,139.7671", "pin 駅 / 駅です", "pin 塔 / 塔です"), rows(activity));

        // The unpin block drops the marker before tapMarker checks it, so no info window opens
        // even if the listener returns false.
        row(activity, "pin 塔 / 塔です").performClick();
        assertEquals(List.of("camera 35.6812,139.7671", "pin 駅 / 駅です"), rows(activity));
        // A tap on the camera row is a map click at the camera target, which is 駅's own position,
        // so 駅's pin goes too.
        row(activity, "camera 35.6812,139.7671").performClick();
        assertEquals(List.of("camera 35.6812,139.7671"), rows(activity));
    }

    @Test
    public void eachPageShowsItsOwnMapAfterAPageChange() throws Exception {
        // Page 1 shows a map without pins and a button to page 2; page 2 pins both places and has
        // a button back.
        RuntimeActivity activity = run(
                page(1, line(1, MAP, SOURCE), line(2, block("trigger.ButtonBlock", "S", "label", "次へ"), block("action.PageChangeBlock", "V", "page", "2"))),
                page(2, line(1, MAP, SOURCE), line(2, MAP, SOURCE, block("action.MapPinBlock", "V")),
                        line(3, block("trigger.ButtonBlock", "S", "label", "戻る"), block("action.PageChangeBlock", "V", "page", "1"))));
        Apps.press(activity);
        // After the move, only page 2's button and its pinned map are on screen.
        assertEquals(List.of("camera 35.6812,139.7671", "pin 駅 / 駅です", "pin 塔 / 塔です", "戻る"), rows(activity));
        Apps.press(activity);
        // Back on page 1 there are no pins, so page 2's pins do not carry over to page 1's map.
        assertEquals(List.of("camera 35.6812,139.7671", "次へ"), rows(activity));
    }

    @Test
    public void pinEditSavesFieldsAndImageAndTheInfoWindowOpensItsUrl() throws Exception {
        File picked = new File(activityFiles(), "picked.png");
        // An 8x8 magenta picture, checked at its centre pixel (4,4) once it is shown in the info
        // window.
        Apps.saveImage(picked, 8, 8, Color.MAGENTA);
        RuntimeActivity activity = run(page(1,
                line(1, MAP, SOURCE, block("action.MapPinBlock", "V")),
                line(2, MAP, block("action.MapPinEditBlock", "V"))));
        // With the pin edit line present, tapping a pin opens the edit dialog, prefilled from the
        // place.
        row(activity, "pin 駅 / 駅です").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("駅", ((EditText) dialog.findViewById(R.id.pin_edit_title)).getText().toString());
        assertEquals("画像は未設定です", ((TextView) dialog.findViewById(R.id.pin_edit_image_label)).getText().toString());

        dialog.findViewById(R.id.pin_edit_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The first pick is a media-store URI whose query finds no row (NoRows). The label still
        // says the image was set.
        Uri unknown = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).setCursor(unknown, new NoRows());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unknown));
        assertEquals("画像を設定しました", ((TextView) dialog.findViewById(R.id.pin_edit_image_label)).getText().toString());
        dialog.findViewById(R.id.pin_edit_image).performClick();
        // The second pick is a file URI of the magenta picture; its pixels are the ones the info
        // window shows later.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("画像を設定しました", ((TextView) dialog.findViewById(R.id.pin_edit_image_label)).getText().toString());

        ((EditText) dialog.findViewById(R.id.pin_edit_title)).setText("東京駅");
        ((EditText) dialog.findViewById(R.id.pin_edit_description)).setText("赤れんが");
        ((EditText) dialog.findViewById(R.id.pin_edit_url)).setText("https://example.com/station");
        // In this dialog the negative button is the one that saves, as the rows afterwards show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs work posted to the main looper by the save before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        // containsAll leaves the order of the info window's texts unchecked; the pin row shows the
        // new title and description.
        assertTrue(rows(activity).containsAll(List.of("pin 東京駅 / 赤れんが", "東京駅", "赤れんが", "https://example.com/station")));
        ImageView image = activity.findViewById(R.id.pin_info_image);
        assertEquals(Color.MAGENTA, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4));

        ((android.view.View) activity.findViewById(R.id.pin_info_title).getParent().getParent()).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The info window tap opens the URL typed in the dialog.
        assertEquals("https://example.com/station", browser.getDataString());
    }

    @Test
    public void gpsGivesTheLastFixAtOnceAndANewFixLater() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Set before the app starts, so the GPS block can move the camera at once to 35.0,135.0.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 35.0, 135.0));
        RuntimeActivity activity = run(page(1, line(1, MAP, block("data.GpsBlock", "C"))));
        assertEquals("camera 35.0,135.0", rows(activity).get(0));

        // A network-provider location also reaches the block, moving the camera after the looper
        // runs.
        shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 34.5, 135.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("camera 34.5,135.5", rows(activity).get(0));

        // With GPS turned off, a fresh app must still follow network locations.
        destroyApp();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = run(page(1, line(1, MAP, block("data.GpsBlock", "C"))));
        // Lets the start-up work posted to the main looper run before the location is sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 34.0, 135.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("camera 34.0,135.0", rows(activity).get(0));
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each location gets the current time as its stamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void mapSourceReadsACacheFolderAndJoinsImagePaths() throws Exception {
        // The MapSourceBlock's "file" property "mymap" names this folder under external storage's
        // jointapps/cache.
        File dir = new File(Environment.getExternalStorageDirectory(), "jointapps/cache/mymap.dir");
        Apps.saveImage(new File(dir, "pic.png"), 6, 6, Color.CYAN);
        new FileUtil().saveTextFile(new File(dir, "doc.kml").getPath(), "<kml><Placemark><name>公園</name><description>広い</description>"
                + "<imageUri>pic.png</imageUri><Point><coordinates>139.70,35.67,0</coordinates></Point></Placemark></kml>");
        // The placemark's imageUri is the bare name pic.png; the test expects it to be joined onto
        // the folder's path.
        RuntimeActivity activity = run(page(1, line(1, MAP, block("data.MapSourceBlock", "C", "file", "mymap"), block("action.MapPinBlock", "V"))));
        row(activity, "pin 公園 / 広い").performClick();
        ImageView image = activity.findViewById(R.id.pin_info_image);
        // (3,3) is the centre of the 6x6 cyan picture.
        assertEquals(Color.CYAN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(3, 3));
    }

    private RuntimeActivity savingApp(String file, String destination) throws Exception {
        return run(page(1,
                line(1, MAP, SOURCE, block("action.MapPinBlock", "V")),
                line(2, block("trigger.ButtonBlock", "S", "label", "保存"), MAP,
                        block("data.MapSaveBlock", "C", "file", file, "destination", destination))));
    }

    /**
     * Writes a user id, password and session into the "jointapps" preferences. The upload path
     * needs these; without them the app asks for settings instead.
     */
    private static void storeLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("jointapps", Context.MODE_PRIVATE).edit()
                .putString("userId", "demo@example.com").putString("password", "demo1234").putString("session", "old").commit();
    }

    @Test
    public void mapSaveWritesKmlAndKmzInTheCache() throws Exception {
        storeLogin();
        RuntimeActivity activity = savingApp("mysave", "0");
        Apps.press(activity);
        TestSupport.waitFor(() -> "地図を保存しました。".equals(ShadowToast.getTextOfLatestToast()));
        File cache = new File(Environment.getExternalStorageDirectory(), "jointapps/cache");
        String kml = new FileUtil().loadTextFile(new File(cache, "mysave.dir/doc.kml").getPath());
        assertTrue(kml.contains("<name><![CDATA[駅]]></name>"));
        assertTrue(kml.contains("<coordinates>139.7454,35.6586,0</coordinates>"));
        // Neither place gets an imageUri: 駅 has no image and 塔's file does not exist.
        assertFalse(kml.contains("<imageUri>"));
        assertTrue(new File(cache, "mysave.kmz").isFile());

        destroyApp();
        // Listed after the first save, so that save's files are in the set; the unchanged set
        // afterwards shows an empty file name writes nothing.
        Set<String> files = Set.of(cache.list());
        Apps.press(savingApp("", "0"));
        // Runs any posted work, so a save that was going to happen would have happened before the
        // listing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(files, Set.of(cache.list()));
    }

    @Test
    public void mapSaveToTheServerUploadsRegistersAndRemovesLocalCopies() throws Exception {
        storeLogin();
        RuntimeActivity activity = savingApp("mysave", "1");
        Apps.press(activity);
        TestSupport.waitFor(() -> "地図を保存しました。".equals(ShadowToast.getTextOfLatestToast()));
        File cache = new File(Environment.getExternalStorageDirectory(), "jointapps/cache");
        assertFalse(new File(cache, "mysave.kmz").exists());
        assertFalse(new File(cache, "mysave.dir").exists());

        HttpURLConnection download = (HttpURLConnection) new URL("http://localhost:18080/api/resource/download").openConnection();
        download.setDoOutput(true);
        // Asks the server for the registered resource. The reply is read as a zip whose first
        // entry must be the uploaded doc.kml.
        download.getOutputStream().write("json={\"id\":\"90001\",\"ver\":1}".getBytes(StandardCharsets.UTF_8));
        try (ZipInputStream zip = new ZipInputStream(download.getInputStream())) {
            assertEquals("doc.kml", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("塔"));
        }
    }

    @Test
    public void mapSaveWithoutASessionAsksForSettings() throws Exception {
        RuntimeActivity activity = savingApp("mysave", "1");
        // storeLogin is not called, so the toast appears at once on the press, without waiting on
        // background work.
        Apps.press(activity);
        assertEquals("アップロードするには設定タブでユーザーIDとパスワードを設定してください。", ShadowToast.getTextOfLatestToast());
    }

    /** The media store's answer for a picked image that it holds no row for. */
    private static class NoRows extends org.robolectric.fakes.BaseCursor {
        @Override
        public int getColumnIndexOrThrow(String column) {
            // Any column name gets index 0, so a reader asking for columns gets no exception.
            return 0;
        }

        @Override
        public boolean moveToFirst() {
            // False means the query result is empty, like a URI the media store has no entry for.
            return false;
        }

        @Override
        public void close() {
        }
    }

    private static File activityFiles() {
        // The app's external files folder, where the pin edit test writes the picture it picks.
        return org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }
}

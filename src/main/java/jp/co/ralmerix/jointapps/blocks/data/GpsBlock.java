/*
 * Supplies the device position as a PLACE value holding latitude and longitude. Each getData call
 * gets the system location service, returns the last GPS fix it knows (or a null map when there is
 * none), and registers for both GPS and network updates with no minimum time or distance. The
 * first update that arrives unregisters the listener, clears the manager and pushes a fresh PLACE
 * through sendData.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class GpsBlock extends BlockData implements LocationListener {

    // 位置情報管理マネージャ
    private LocationManager manager = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDeactive() {
        super.onDeactive();
    }

    @Override
    public void onDestroy() {
        // 念のため位置情報管理マネージャ停止
        stopLocationManager();

        super.onDestroy();
    }

    // 位置情報管理マネージャ開始
    private void startLocationManager(Context context) {
        if(manager == null) {
            // ロケーションマネージャを取得
            manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
    }
    // 位置情報管理マネージャ停止
    private void stopLocationManager() {
        if(manager != null) {
            // ロケーションマネージャを停止
            manager.removeUpdates(this);
            manager = null;
        }
    }

    @Override
    public Map<String, Data> getData(FrameLayout element) throws BlockRuntimeException {
        startLocationManager(element.getContext());

        // 最終の位置情報を取得
        Location location;
        // Read before the update requests below, so this value can only come from an earlier fix
        // and may be stale, or null on a device with no stored GPS fix.
        location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // GPSによる位置情報を取得するように指示
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // ネットワークによる位置情報取得
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        Map<String, Data> param;
        // A null map rather than an empty one signals that no position is known yet; a fresh one
        // can still arrive later through onLocationChanged.
        if(location == null) {
            param = null;
        }
        else {
            PlaceData.Place place = new PlaceData.Place();
            place.latitude = location.getLatitude();
            place.longitude = location.getLongitude();

            param = new HashMap<String, Data>();
            param.put("PLACE", new PlaceData(place));
        }

        return param;
    }

    /**
     * Nothing is accepted as input; this block only produces data.
     */
    @Override
    public void setData(FrameLayout element, Map<String, Data> parameter) throws BlockRuntimeException {
    }

    /**
     * Stopping first means only one fix per getData call is sent, from whichever of the two
     * providers answers first.
     */
    @Override
    public void onLocationChanged(Location location) {
        // 念のため位置情報管理マネージャ停止
        stopLocationManager();

        PlaceData.Place place = new PlaceData.Place();
        place.latitude = location.getLatitude();
        place.longitude = location.getLongitude();

        // 送信データ作成
        Map<String, Data> param = new HashMap<String, Data>();
        param.put("PLACE", new PlaceData(place));

        // 接続先に引数値を渡す
        sendData(param);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // 念のため位置情報管理マネージャ停止
        // Only when neither provider is left, so a fix from the other one still arrives.
        if(manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            stopLocationManager();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}

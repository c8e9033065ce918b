/*
 * Fires the block's event when the device comes within a set distance of any place read from a KML
 * document. onCreate loads the place list, reads the range and repeat settings, then starts GPS
 * and network location updates. Every fix goes through onLocationChanged, which measures the
 * distance to each place in turn. Without repeat, the first match stops all updates; onDestroy or
 * a disabled provider also stops them.
 */
package jp.co.ralmerix.jointapps.blocks.trigger;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * GPSレーダブロック
 */
public class GpsRadarBlock extends BlockTrigger implements LocationListener {

	/* 位置情報マネージャ */
	private LocationManager manager = null;
	/**
	 * Places parsed from the KML; stays null when the "beacon" property is absent or its file is
	 * missing, and onLocationChanged then ignores every fix.
	 */
	private List<PlaceData.Place> targetList = null;
	/* 範囲 */
	private int distance = 0;
	/**
	 * True only when the "repeat" property equals 1.
	 */
	private boolean repeat = false;
	/* 地図情報保存ディレクトリ接尾辞 */
	private String MAP_DIR_ADD = ".dir";
	
	/**
	 * ブロック生成
	 */
	@Override
	public void onCreate(FrameLayout layout) throws BlockRuntimeException {
		// 対象地点を取得する
		int kmlId = this.getPropertyInt("beacon", 0);
		if ( kmlId > 0 ) {
			Uri path = this.getResourceUri(kmlId);
			// The KML is read from a fixed doc.kml inside a directory named after the resource
			// path plus the ".dir" suffix.
			String kmlFile = path.getPath() + MAP_DIR_ADD + "/doc.kml";
			if ( new File(kmlFile).exists() ) {
				FileUtil fileUtil = new FileUtil();
				String content = fileUtil.loadTextFile(kmlFile);
				PlaceData pData = PlaceData.parseXml(content);
				// 地点のリストを取得
				targetList = pData.getData();
			}
		}
		// 範囲
		this.distance = this.getPropertyInt("distance", 0);
		this.repeat = ( this.getPropertyInt( "repeat", 0 ) == 1 );
		
		// GPS有効化
		this.startLocationManager( parentApp.getActivity() );
	}

	/**
	 * ブロック削除
	 */
	@Override
	public void onDestroy() {
		this.stopLocationManager();
		super.onDestroy();
	}

	/**
	 * GPS取得を開始する
	 * @param context コンテキスト
	 */
	private void startLocationManager( Context context ) {
		// The null check keeps a second call from registering the listener twice.
		if ( this.manager == null ) {
			this.manager  = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			if ( this.manager != null ) {
				Location location = null;
				if ( manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Asks for fixes at most every 1000 ms and only after 10 m of movement.
					manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 10, this );
				}
				if ( manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
					if ( location==null ) {
						location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					manager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 10, this );
				}
				// 取得済みの位置情報を使う
				if ( location != null ) {
					Date now = new Date();
					// A cached fix counts only if it was taken at most 60000 ms (one minute) ago;
					// it is passed straight to onLocationChanged, so a match can happen before the
					// first live fix.
					if ( ( now.getTime() - location.getTime() ) <= 60000 ) {
						// 1分以内の情報のみ有効
						this.onLocationChanged(location);
					}
				}
			}
		}
	}
	/**
	 * GPS取得を終了する
	 */
	private void stopLocationManager() {
		// 位置取得を停止する
		if ( this.manager != null ) {
			this.manager.removeUpdates(this);
			this.manager = null;
		}
	}
	
	/**
	 * GPS座標が変わった
	 */
	public void onLocationChanged(Location location) {
		if ( this.targetList == null || this.targetList.size()==0 ) {
			return;
		}

		float result[] = { 0f, 0f, 0f };
		
		for ( PlaceData.Place possition : this.targetList ) {
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					possition.latitude, possition.longitude, result);
			// result[0] is the distance in meters and the comparison is strict, so with the
			// default range of 0 no place can ever match.
			if ( result[0] < this.distance ) {
				super.onEvent(null);
				// 繰り返し無しの場合、位置情報の取得を停止する
				if ( this.repeat==false ) {
					this.stopLocationManager();
				}
				// At most one event per fix, however many places are in range.
				break;
			}
		}
	}

	/**
	 * プロバイダ無効
	 */
	public void onProviderDisabled(String provider) {
		this.stopLocationManager();
	}

	/**
	 * プロバイダ有効
	 */
	public void onProviderEnabled(String provider) {
	}

	/**
	 * プロバイダ状態変化
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

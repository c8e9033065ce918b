/*
 * Shows a map inside the block and turns incoming place data into a camera move, new pins, removed
 * pins or a pin edit dialog. Taps on the map or on a marker go out as touch events that carry the
 * tapped coordinates. Pins live in two static maps, one for place data and one for markers, both
 * keyed by the same "latitude,longitude" string, so every instance shares them until onDestroy
 * sets them to null. onCreate must run before setData or getData. getData also registers the click
 * listeners, so taps are reported only after it has run.
 */
package jp.co.ralmerix.jointapps.blocks.expression;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.app.App;
import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.FileUtil;
import jp.co.ralmerix.jointapps.lib.data.PlaceData;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * [地図]ブロックの詳細実装を格納したクラス
 */
public class MapViewBlock extends BlockExpression implements GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener,
		App.EventListener,
		View.OnClickListener {

	/**
	 * Shared by all instances. The key is String.valueOf of each coordinate joined by a comma, so
	 * latitude 35.0 and longitude 139.5 give "35.0,139.5". An exact string match is needed to find
	 * a pin.
	 */
	private static Map<String,PlaceData.Place> pinnedPlace = null;
	/**
	 * Uses the same keys as pinnedPlace and holds the marker drawn for each pinned place; pin and
	 * unpin keep the two maps in step.
	 */
	private static Map<String,Marker> markerList = null;
	private GoogleMap map = null;
	
	// ピン編集中情報
	private PlaceData.Place editingPlace = null; // 編集中の場所
	private TextView editingImageLabel = null; // 編集中の場所の画像ラベル View

	/**
	 * Tags the image-picker request so that onActivityResult ignores results meant for other
	 * requests.
	 */
	final int REQUEST_CODE = 101;
	
	@Override
	public void onCreate(FrameLayout layout) throws BlockRuntimeException {
		// Inflates the map layout unless a map fragment is already in the activity. A destroyed
		// page's fragment is taken out in onDestroy, so each page shows its own map.
		if(map == null) {
			map = findMapView(layout);
			if(map == null) {
				LayoutInflater inflater = (LayoutInflater) layout.getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.map, null);
				layout.addView(view);
				map = findMapView(layout);
				// The custom info window adapter is set only on a map that comes from a freshly
				// inflated layout.
				map.setInfoWindowAdapter(new MarkerAdapter());
			}
		}
		/** 一度ピンを設置したものはそのまま使う **/
		if(pinnedPlace == null) {
			// Both maps are created only when they are null. Pins set by an earlier instance
			// therefore survive a new onCreate until onDestroy clears them.
			pinnedPlace = new HashMap<String,PlaceData.Place>();
			markerList  = new HashMap<String,Marker>();
		}
		// Edit state starts empty; showEditDialog fills it in when a pin edit begins.
		editingPlace = null;
		editingImageLabel = null;
	}

	@Override
	public void onDestroy() {
		// 一度ピンを設置したものもクリアする
		pinnedPlace = null;
		markerList  = null;
		editingPlace = null;
		editingImageLabel = null;
		// While the activity goes on, the page's map fragment leaves the FragmentManager with it.
		// The first of the page's map blocks takes it out.
		if(map != null && !parentApp.getActivity().isDestroyed()) {
			FragmentManager manager = ((FragmentActivity) parentApp.getActivity()).getSupportFragmentManager();
			Fragment fragment = manager.findFragmentById(R.id.map);
			if(fragment != null) {
				manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
				// Runs the removal right away, so the next onCreate's findMapView finds no
				// fragment and inflates a fresh map layout.
				manager.executePendingTransactions();
			}
		}
		map = null;
		super.onDestroy();
	}

	/**
	 * 内部オーバーレイビューの検索(サポートフラグメント版)
	 * 
	 * @param layout ブロックの配置レイアウト
	 * @return 地図ビュー
	 */
	private GoogleMap findMapView(FrameLayout layout) {
		// Looks up the map fragment by R.id.map in the activity's support fragment manager. When
		// it is absent, this logs a warning and returns null, and onCreate takes that as the cue
		// to inflate the map layout.
		FragmentActivity activity = (FragmentActivity) 
				this.parentApp.getActivity();
		FragmentManager manager = activity.getSupportFragmentManager();
		SupportMapFragment fragment = 
				(SupportMapFragment) manager.findFragmentById(R.id.map);
		GoogleMap map = null;
		if(fragment == null) {
			Log.w("JointApps", "Map Fragment not found.");
		} else {
			map = fragment.getMap();
		}
		return map;
	}
		
	@Override
	public void setData(Map<String,Data> data) throws BlockRuntimeException {
		// Picks one PlaceData from the input and carries out the action it holds. Input that has
		// no place data is ignored.
		PlaceData placeData = null;
		placeData = findPlaceData(data);
		if(placeData != null) {
			switch(placeData.getAction()) {
			case MOVE :
				move(placeData);
				break;
			case PIN :
				pin(placeData);
				break;
			case UNPIN :
				unpin(placeData);
				break;
			case EDIT :
				edit(placeData);
			default :
				break;
			}
		}
	}
	
	/**
	 * 場所データを取り出す
	 * 
	 * @param data 接続からの外部データ
	 */
	private PlaceData findPlaceData(Map<String,Data> data) {
		// The "PLACE" key is checked first. Otherwise the first entry of type PLACE is taken in
		// HashMap order, skipping "SAVE-PLACE", which holds the saved pin list that getData
		// returns rather than an action to perform.
		PlaceData placeData = null;
		if(data == null)
			return placeData;
		Data tempData = data.get("PLACE");
		if(tempData == null) {
			for(String key : data.keySet()) {
				if(key.equals("SAVE-PLACE"))
					continue;
				tempData = data.get(key);
				if(tempData.getType().equals(Data.DataType.PLACE)) {
					placeData = (PlaceData) tempData;
					break;
				}
			}
		} else {
			placeData = (PlaceData) tempData;
		}
		return placeData;
	}
	
	/**
	 * 指定地域に移動させる
	 * 
	 * @param placeData 場所データ
	 */
	private void move(PlaceData placeData) {
		
		// An empty place list is a no-op. Only the first place is used, and the camera animates to
		// it at zoom 15.5, bearing 0 (north up) and a 25 degree tilt.
		if(placeData.getData().size() == 0)
			return;
		PlaceData.Place place = placeData.getData().get(0);
		LatLng point = new LatLng(place.latitude, place.longitude);
		CameraPosition cameraPosition =
				new CameraPosition.Builder().target(point)
				.zoom(15.5f)
				.bearing(0)
				.tilt(25)
				.build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	/**
	 * 指定地域にピンを設置
	 * 
	 * @param placeData 場所データ
	 */
	private void pin(PlaceData placeData) {
		// Places whose input-coordinate key is already pinned are skipped, so sending the same pin
		// twice adds one marker.
		for(PlaceData.Place place : placeData.getData()) {
			String key = 
					new StringBuilder(String.valueOf(place.latitude)).append(",").append(place.longitude).toString();
			if(pinnedPlace.containsKey(key)) {
				continue; // 既にピン済みの場所
			}
			LatLng point = new LatLng(place.latitude, place.longitude);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(point);
			markerOption.title(place.name);
			markerOption.snippet(place.description);
			Marker marker = map.addMarker(markerOption);
			// The pin is rekeyed from the marker's own position, because onInfoWindowClick and the
			// info window adapter build their keys from marker.getPosition().
			point = marker.getPosition();
			key = 
				new StringBuilder(String.valueOf(point.latitude)).append(",").append(point.longitude).toString();
			if(pinnedPlace.containsKey(key)) {
				// If the position the marker reports maps to an existing key, the new marker is a
				// duplicate and is taken off the map.
				marker.remove();
			} else {
				pinnedPlace.put(key, place);
				markerList.put(key,  marker);
			}
		}
	}
	
	/**
	 * 指定地域のピンを削除
	 * 
	 * @param placeData 場所データ
	 */
	private void unpin(PlaceData placeData) {
		// Removes entries whose input-coordinate key matches; unknown coordinates are ignored. A
		// pin is dropped only when this key equals the one pin stored, which was built from the
		// marker position.
		for(PlaceData.Place place : placeData.getData()) {
			String key = 
					new StringBuilder(String.valueOf(place.latitude)).append(",").append(place.longitude).toString();
			if(pinnedPlace.containsKey(key)) {
				pinnedPlace.remove(key);
				markerList.remove(key);
			}
		}
		// clear() removes every marker from the map. The remaining pins are then redrawn, and
		// markerList gets the new Marker objects so that later edits act on visible markers.
		map.clear();
		for(String key : pinnedPlace.keySet()) {
			PlaceData.Place place = pinnedPlace.get(key);
			LatLng point = new LatLng(place.latitude, place.longitude);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(point);
			markerOption.title(place.name);
			markerOption.snippet(place.description);
			markerList.put(key, map.addMarker(markerOption));
		}
	}
	
	/**
	 * ビューからロケーション情報が送られてきたら
	 * 対象のピンの編集を行う
	 * 
	 * @param placeData ビューから送られたロケーション情報
	 */
	private void edit(PlaceData placeData) {
		// Only the first place counts. The dialog opens only when its coordinates match a pinned
		// key; otherwise nothing happens.
		List<PlaceData.Place> placeList = placeData.getData();
		if(placeList == null || placeList.size() <= 0)
			return;
		PlaceData.Place place = placeList.get(0);
		String key = 
				new StringBuilder(String.valueOf(place.latitude)).append(",").append(place.longitude).toString();
		if(pinnedPlace.containsKey(key)) {
			showEditDialog(pinnedPlace.get(key), markerList.get(key));
		}
	}
	
	@Override
	public Map<String,Data> getData() throws BlockRuntimeException {
		// Registers this block as the map, marker and info window listener on every call.
		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		// Returns every pin, with no order, as one PlaceData under "SAVE-PLACE". For example, two
		// pins give a single entry holding two places.
		PlaceData placeData = new PlaceData();
		for(String key : pinnedPlace.keySet()) {
			PlaceData.Place place = pinnedPlace.get(key);
			placeData.addPlace(place);
		}
		Map<String,Data> result = new HashMap<String,Data>();
		// 一度ピンを設置したものを保存保持するためのデータそのものを返す
		// メインとして送信してはならないもの
		result.put("SAVE-PLACE", placeData);
		return result;
	}

	@Override
	public void onMapClick(LatLng latlng) {
		// The new place holds only the coordinates; its name, description, url and image stay
		// unset.
		Map<String,Data> data = new HashMap<String,Data>();
		PlaceData.Place place = new PlaceData.Place();
		place.latitude = latlng.latitude;
		place.longitude = latlng.longitude;
		data.put("PLACE", new PlaceData(place));
		sendData(Event.EventType.EVENT_TOUCH, data);
	}

	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
		// Reports the marker's position, the same value that pins are keyed by after pin(), so a
		// receiver can send it back for an EDIT or UNPIN.
		Map<String,Data> data = new HashMap<String,Data>();
		PlaceData.Place place = new PlaceData.Place();
		LatLng latlng = clickedMarker.getPosition();
		place.latitude = latlng.latitude;
		place.longitude = latlng.longitude;
		data.put("PLACE", new PlaceData(place));
		sendData(Event.EventType.EVENT_TOUCH, data);
		// falseを返すと、Default値が付与されたイベントも発生する
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		// Finds the pin from the marker position. Only http and https URLs open in a viewer
		// activity; an empty url, a url with no scheme, or any other scheme such as mailto does
		// nothing.
		LatLng latlng = clickedMarker.getPosition();
		String key = 
				new StringBuilder(String.valueOf(latlng.latitude)).append(",").append(latlng.longitude).toString();
		PlaceData.Place place = pinnedPlace.get(key);
		if(place == null || 
				place.url == null || place.url.equals("") == true) {
			return;
		}
		Uri uri = Uri.parse(place.url);
		String protocol = uri.getScheme();
		if(protocol == null || protocol.equals("") == true)
			return;
		if(protocol.equals("http") == true || protocol.equals("https") == true ) {
			Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			parentApp.getActivity().startActivity(urlIntent);
		}
	}

	/**
	 * ピン情報編集のためのダイアログを起動する 
	 * 
	 * @param place 編集する場所情報
	 * @param marker マーカー
	 */
	private void showEditDialog(final PlaceData.Place place, final Marker marker) {
		// The place and the image label are kept in fields so that onActivityResult, which runs
		// after the picker closes, can update them.
		editingPlace = place;
		LayoutInflater inflater = LayoutInflater.from(parentApp.getActivity());
		View inputView = inflater.inflate(R.layout.pin_edit, null);
		// 画像変更ボタン
		inputView.findViewById(R.id.pin_edit_image).setOnClickListener(this);
		// テキスト部分
		final EditText editTitle = (EditText)inputView.findViewById(R.id.pin_edit_title);
		final EditText editDescription = (EditText)inputView.findViewById(R.id.pin_edit_description);
		final EditText editUrl = (EditText)inputView.findViewById(R.id.pin_edit_url);
		// 画像ラベルテキスト
		TextView imageLabel = (TextView) inputView.findViewById(R.id.pin_edit_image_label);
		editingImageLabel = imageLabel;
		editTitle.setText(place.name);
		editDescription.setText(place.description);
		editUrl.setText(place.url);
		if(place.image == null) {
			imageLabel.setText(R.string.pin_edit_image_label_notyet);
		} else {
			imageLabel.setText(R.string.pin_edit_image_label_done);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(parentApp.getActivity());
		builder.setTitle("ピン編集");
		builder.setView(inputView);
		// The OK-labelled button writes straight into the Place object stored in pinnedPlace, so
		// getData later returns the edited values. Hiding and then showing the info window makes
		// the adapter rebuild it with the new text.
		builder.setNegativeButton(R.string.pin_edit_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = editTitle.getText().toString();
				String description = editDescription.getText().toString();
				String url = editUrl.getText().toString();
				place.name = title;
				place.description = description;
				place.url = url;
				marker.setTitle(place.name);
				marker.setSnippet(place.description);
				marker.hideInfoWindow();
				marker.showInfoWindow();
				editingPlace = null;
				editingImageLabel = null;
			}
		});
		// Cancel leaves the text alone. An image picked while the dialog was open has already been
		// written to the place by onActivityResult.
		builder.setPositiveButton(R.string.pin_edit_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				editingPlace = null;
				editingImageLabel = null;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the dialog's image button registers this listener. setEventListener(this) routes the
	 * picker's activity result to this block until onActivityResult resets it.
	 */
	@Override
	public void onClick(View v) {
		// 画像選択のためのビュー
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		this.parentApp.setEventListener(this);
		parentApp.getActivity().startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with another request code are left for other handlers, and the listener stays
		// registered for them.
		if(requestCode != REQUEST_CODE)
			return;
		// これ以後のアクティビティ結果返却は通常通り
		this.parentApp.setEventListener(null);
		if (resultCode == Activity.RESULT_OK){
			// 画像Viewの表示
			Uri uri = intent.getData();
			String[] columns = { MediaStore.Images.Media.DATA };
			ContentResolver cr = this.parentApp.getActivity().getContentResolver();
			// Resolves the picked content URI to a file path through the MediaStore DATA column.
			// When the query gives no cursor, no row or no path, the URI's own path is used.
			Cursor cursor = cr.query(uri, columns, null, null, null);
			String srcPath = null;
			if(cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if(cursor.moveToFirst()) {
						srcPath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
				cursor = null;
			}
			if(srcPath == null) {
				srcPath = uri.getPath();
			}
			// Stores the image as a file path string, which the info window adapter loads later
			// through FileUtil.
			editingPlace.image = srcPath.toString();
			this.editingImageLabel.setText(R.string.pin_edit_image_label_done);
		}
	}
	
	/**
	 * ピン情報表示のためのアダプタ
	 */
	private class MarkerAdapter implements GoogleMap.InfoWindowAdapter {
		ImageView imageView = null;
		@Override
		public View getInfoContents(Marker marker) {
			// When both title and snippet are empty this returns null, so the map shows its
			// default contents.
			View view = null;
			String title = marker.getTitle();
			String description = marker.getSnippet(); 
			if((title == null || title.equals("") == true) &&
					(description == null || description.equals("") == true))
				return null;
			
			LatLng latlng = marker.getPosition();
			String key = 
					new StringBuilder(String.valueOf(latlng.latitude)).append(",").append(latlng.longitude).toString();
			// Finds the pin from the marker position, fills in the pin_info layout and loads the
			// picture from the stored path, if one is set.
			PlaceData.Place place = pinnedPlace.get(key);
			LayoutInflater inflater = LayoutInflater.from(parentApp.getActivity());
			view = inflater.inflate(R.layout.pin_info, null);
			TextView titleText = (TextView)view.findViewById(R.id.pin_info_title);
			TextView descriptionText = (TextView)view.findViewById(R.id.pin_info_description);
			ImageView imageView = (ImageView)view.findViewById(R.id.pin_info_image);
			TextView urlText = (TextView)view.findViewById(R.id.pin_info_url);
			titleText.setText(marker.getTitle());
			descriptionText.setText(marker.getSnippet());
			if(place.image != null) {
				FileUtil fileUtil = new FileUtil();
				Bitmap bitmap = fileUtil.loadImageFile(place.image);
				imageView.setImageBitmap(bitmap);
			}
			urlText.setText(place.url);
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null here keeps the default window frame, with getInfoContents supplying
			// what goes inside it.
			return null;
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if(imageView != null) {
				imageView.setImageDrawable(null);
				imageView = null;
			}
		}
	}
}

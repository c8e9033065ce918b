/*
 * Stand-in for Google Maps' GoogleMap (the real map renderer can't be had here). It draws no map:
 * it keeps the camera target and the markers and shows them as plain text rows. A tap on the
 * camera row is a tap on the map at the camera target; a tap on a marker row is a marker tap; a tap
 * on the shown info window is an info window tap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final LinearLayout view;
	private final TextView cameraRow;
	private final LinearLayout markerRows;
	private final FrameLayout infoWindow;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private Marker shownInfo = null;
	private InfoWindowAdapter adapter = null;
	private OnMapClickListener mapClickListener = null;
	private OnMarkerClickListener markerClickListener = null;
	private OnInfoWindowClickListener infoWindowClickListener = null;

	GoogleMap(Context context) {
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		cameraRow = new TextView(context);
		cameraRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickListener != null) mapClickListener.onMapClick(target);
			}
		});
		markerRows = new LinearLayout(context);
		markerRows.setOrientation(LinearLayout.VERTICAL);
		infoWindow = new FrameLayout(context);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null && shownInfo != null) {
					infoWindowClickListener.onInfoWindowClick(shownInfo);
				}
			}
		});
		view.addView(cameraRow);
		view.addView(markerRows);
		view.addView(infoWindow);
		refresh();
	}

	View getView() {
		return view;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * The target changes at once, with no animation, unlike Google Maps, which animates the camera
	 * over time.
	 */
	public void animateCamera(CameraUpdate update) {
		target = update.position.target;
		refresh();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	public void clear() {
		markers.clear();
		shownInfo = null;
		refresh();
	}

	/** Called by Marker. */
	public void remove(Marker marker) {
		markers.remove(marker);
		if (shownInfo == marker) shownInfo = null;
		refresh();
	}

	/** Called by Marker; null hides the info window. */
	public void showInfoWindow(Marker marker) {
		shownInfo = marker;
		refresh();
	}

	private void tapMarker(Marker marker) {
		boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!handled && markers.contains(marker)) {
			target = marker.getPosition();
			showInfoWindow(marker);
		}
	}

	/** Called by Marker when its title or snippet changes. */
	public void refresh() {
		cameraRow.setText("camera " + target.latitude + "," + target.longitude);
		markerRows.removeAllViews();
		for (final Marker marker : markers) {
			TextView row = new TextView(view.getContext());
			row.setText("pin " + marker.getTitle() + " / " + marker.getSnippet());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tapMarker(marker);
				}
			});
			markerRows.addView(row);
		}
		infoWindow.removeAllViews();
		if (shownInfo != null) {
			// Only getInfoContents is asked, unlike Google Maps, which first asks getInfoWindow
			// and uses that view when it is not null.
			View contents = adapter == null ? null : adapter.getInfoContents(shownInfo);
			if (contents == null) {
				TextView plain = new TextView(view.getContext());
				plain.setText(shownInfo.getTitle() + "\n" + shownInfo.getSnippet());
				contents = plain;
			}
			infoWindow.addView(contents);
		}
	}
}

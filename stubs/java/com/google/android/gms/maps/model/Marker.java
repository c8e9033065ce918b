/* Stand-in for Google Maps' Marker: a pin on the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private String title;
	private String snippet;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		map.refresh();
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
		map.refresh();
	}

	public void remove() {
		map.remove(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.showInfoWindow(null);
	}
}

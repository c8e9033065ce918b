/* Stand-in for Google Maps' MarkerOptions. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position = new LatLng(0, 0);
	String title = null;
	String snippet = null;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}

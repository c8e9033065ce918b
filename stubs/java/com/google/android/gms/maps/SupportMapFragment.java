/*
 * Stand-in for Google Maps' SupportMapFragment: a support fragment whose view is the plain
 * stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().getView();
	}

	public GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}
}

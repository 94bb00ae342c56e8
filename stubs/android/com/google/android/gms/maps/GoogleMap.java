// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps): hands markers to its MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        view.getMarkers().add(options);
        view.invalidate();
    }
}

// Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps): keeps the markers and draws each as a dot.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    /**
     * Calls back at once, on the caller's thread; the real MapView delivers the GoogleMap later on
     * the main thread, after the map has loaded.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(new GoogleMap(this));
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /** Fits the markers' bounding box into the view, longitude across and latitude down. */
    @Override
    protected void onDraw(Canvas canvas) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (MarkerOptions marker : markers) {
            LatLng p = marker.getPosition();
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        double spanLat = Math.max(maxLat - minLat, 1e-6), spanLng = Math.max(maxLng - minLng, 1e-6);
        for (MarkerOptions marker : markers) {
            LatLng p = marker.getPosition();
            float x = 20 + (float) ((p.longitude - minLng) / spanLng) * (getWidth() - 40);
            float y = 20 + (float) ((maxLat - p.latitude) / spanLat) * (getHeight() - 40);
            canvas.drawCircle(x, y, 8, paint);
        }
    }
}

/*
 * Shows a map with markers for the user's friends and for the event's public attendees. The map is
 * requested asynchronously, and when it is ready, two back office calls fire at once. Both calls
 * share one listener that only adds markers, so the order of their replies does not matter.
 * Tracing is started separately when the view is created.
 */
package pt.aldalor.turismocentroportugal.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * Map of the last positions of the user's friends and of the event's public attendees. For a
 * registered user whose tracing is on it also starts TraceService.
 */
public class TraceMap extends Fragment implements OnMapReadyCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map is requested here, but markers are added only in onMapReady, after the map has
        // loaded.
        View v = inflater.inflate(R.layout.trace_map, container, false);
        Utils.navigationBar(v, getString(R.string.trace_map_title), getActivity());
        ((MapView) v.findViewById(R.id.map)).getMapAsync(this);

        // Runs on every view creation, whether or not the map loads.
        TraceService.startIfTraced(getActivity());
        return v;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Offline, the map stays without markers and nothing retries when the connection returns.
        if (!Utils.isOnline(getActivity())) return;

        // Each call answers with a JSONArray of users, null when there are none, or "error".
        Response.Listener addMarkers = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Null and "error" replies are not arrays, so they add nothing and show no
                // message.
                if (response instanceof JSONArray) {
                    JSONArray users = (JSONArray) response;
                    // One marker per user. An entry without usable LATITUDE or LONGITUDE throws,
                    // is skipped, and the loop goes on with the rest; a missing NAME gives an
                    // empty title.
                    for (int i = 0; i < users.length(); i++) {
                        try {
                            JSONObject user = users.getJSONObject(i);
                            map.addMarker(new MarkerOptions()
                                    .position(new LatLng(user.getDouble("LATITUDE"), user.getDouble("LONGITUDE")))
                                    .title(user.optString("NAME")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // Both requests start without waiting for each other, and their markers add up on the same
        // map.
        BackOffice BO = App.getInstance().getBO();
        BO.getFriendsWithCoordinates(addMarkers);
        BO.getPublicUsersCoordinates(addMarkers);
    }
}

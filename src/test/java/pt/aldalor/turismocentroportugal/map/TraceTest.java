/*
 * Checks the location-tracing flow for a logged-in user: starting the app asks for TraceService,
 * and the service keeps an ongoing notification. The notification opens the map screen, GPS fixes
 * are sent to the back-office replacement, and logout stops everything. The @Before step writes
 * the logged-in user and a 30-second GPS interval into the preferences. traceStartAsked() reads
 * Robolectric's queue of started services, so each call sees only the starts made since the
 * previous one.
 */
package pt.aldalor.turismocentroportugal.map;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.ServerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TraceTest extends ServerTestBase {
    private Application app;

    @Before
    public void signedIn() {
        // The Robolectric application is used to inspect started services, notifications and
        // system services.
        app = RuntimeEnvironment.getApplication();
        // TIME_GPS is stored as a string of milliseconds; "30000" becomes the 30-second GPS
        // request interval checked later.
        App.getInstance().getPreferences().edit().putBoolean("REGISTADO", true).putInt("MYUSERID", 1).putString("MYUSERNAME", "Ana Silva").putString("TIME_GPS", "30000").apply();
    }

    /** Whether a TraceService start was asked for since the last call. */
    private boolean traceStartAsked() {
        boolean asked = false;
        // Each call removes entries from the started-service queue until it is empty. The flag is
        // set with |= so that other services in the queue do not hide a TraceService start.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            asked |= s.getComponent().getClassName().equals(TraceService.class.getName());
        return asked;
    }

    @Test
    public void startTracesARegisteredUserWhoseNotificationOpensTheMapUntilLogout() throws Exception {
        // Simply opening MainActivity as a registered user must ask for TraceService to start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(traceStartAsked());
        // The service is built and started by hand, because Robolectric only records the start
        // request made by the activity.
        ServiceController<TraceService> service = Robolectric.buildService(TraceService.class).create().startCommand(0, 1);
        assertTrue(App.getInstance().getPreferences().getBoolean("inService", false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification must carry FLAG_ONGOING_EVENT, so it stays while tracing runs.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The intent saved inside the notification's PendingIntent is used to open MainActivity as
        // the notification would.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand after the permission is granted, because Robolectric
        // does not answer permission requests itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof TraceMap);
        MapView map = activity.findViewById(R.id.map);
        // The map fills in from the server, so the test waits until four markers are on it, two of
        // them at the checked latitudes.
        waitFor(() -> map.getMarkers().size() == 4);
        List<Double> markers = new ArrayList<>();
        for (MarkerOptions m : map.getMarkers()) markers.add(m.getPosition().latitude);
        assertTrue(markers.toString(), markers.contains(40.2033) && markers.contains(40.2089));

        // Opening the activity from the notification asked again for the service to start.
        assertTrue(traceStartAsked());
        // The second start command registers the GPS listener, whose interval comes from TIME_GPS.
        service.startCommand(0, 2);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(30000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.2071);
        here.setLongitude(-8.4288);
        gps.simulateLocation(here);
        // A simulated fix must reach the server as the newest coordinates row, carrying the
        // latitude and user id 1.
        waitFor(() -> lastCoordinate().getDouble("LATITUDE") == 40.2071 && lastCoordinate().getInt("USERS_ID") == 1);

        activity.findViewById(R.id.register_button).performClick();
        waitFor(() -> activity.findViewById(R.id.logout) != null);
        activity.findViewById(R.id.logout).performClick();
        // Logout must stop TraceService; destroying the service must then remove its GPS listener
        // and the notification.
        assertEquals(TraceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void noTracingForAUserWhoSwitchedItOff() {
        // TRACEVISIBLE 2 matches the TRACED value stored when the profile's trace switch is turned
        // off.
        App.getInstance().getPreferences().edit().putInt("TRACEVISIBLE", 2).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted and the FROM_TRACE_SERVICE extra is set, so MainActivity goes
        // straight to the map without a permission request.
        Intent intent = new Intent(app, MainActivity.class).putExtra("FROM_TRACE_SERVICE", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof TraceMap);
        // The map is shown, but no TraceService start was requested for this user.
        assertFalse(traceStartAsked());
    }

    private JSONObject lastCoordinate() throws Exception {
        // This reads the newest row and needs at least one; with an empty table the index is -1
        // and JSONArray throws.
        JSONArray all = server.records("coordinates");
        return all.getJSONObject(all.length() - 1);
    }
}

/*
 * Drives the app's handling of connectivity broadcasts through Robolectric and checks how tracing
 * is started and stopped. Each step sets the GPS provider state and the active network, sends
 * CONNECTIVITY_ACTION and drains the main looper before asserting. Starting from a registered user
 * with "inService" set, the test expects three outcomes in order: an alarm aimed at TraceService
 * when online with GPS on, a stop of TraceService when the network is gone, and no pending alarm
 * with "inService" written false when GPS is off.
 */
package pt.aldalor.turismocentroportugal.network;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.map.TraceService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NetworkReceiverTest extends ServerTestBase {

    /** Plays the system: GPS on or off, then a connectivity change broadcast. */
    private static void connectivityChanged(Application app, boolean gps) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the queued broadcast delivery; without it the assertions
        // would see the state from before any receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBackSchedulesTracingAndLossStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = App.getInstance().getPreferences();
        // Both flags start true so every later expectation is measured from a registered,
        // in-service state.
        prefs.edit().putBoolean("REGISTADO", true).putBoolean("inService", true).apply();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Keeps the default active network so it can be put back after being set to null.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        connectivityChanged(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent it will fire, whose component names the
        // service to start.
        assertEquals(TraceService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With no active network the same broadcast is now expected to stop TraceService rather
        // than schedule it.
        network.setActiveNetworkInfo(null);
        connectivityChanged(app, true);
        assertEquals(TraceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        network.setActiveNetworkInfo(online);
        connectivityChanged(app, false);
        assertNull(alarms.getNextScheduledAlarm());
        // The default of true means this passes only if the key was actually written as false.
        assertFalse(prefs.getBoolean("inService", true));
    }
}

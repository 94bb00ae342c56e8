/*
 * Runs as a started service that asks the GPS provider for fixes no more often than TIME_GPS
 * milliseconds and hands each fix to the back office's postCoordinate. onStartCommand marks
 * inService, registers the listener and posts an ongoing notification. onDestroy removes the
 * listener and cancels that notification. The service cannot be bound, and the remaining
 * LocationListener callbacks do nothing.
 */
package pt.aldalor.turismocentroportugal.map;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;

/**
 * While running, posts the GPS position to the back office every TIME_GPS milliseconds and shows
 * an ongoing notification that opens the map. inService stays as it is when the service stops, so
 * NetworkReceiver can start it again when the connection comes back.
 */
public class TraceService extends Service implements LocationListener {

    private static final int NOTIFICATION_ID = 125;

    /** Starts tracing for a registered user whose tracing is on (TRACEVISIBLE 0). */
    public static void startIfTraced(Context context) {
        SharedPreferences preferences = App.getInstance().getPreferences();
        // TRACEVISIBLE defaults to 0, so a registered user with no stored value is traced;
        // REGISTADO false stops it whatever TRACEVISIBLE holds.
        if (preferences.getBoolean("REGISTADO", false) && preferences.getInt("TRACEVISIBLE", 0) == 0)
            context.startService(new Intent(context, TraceService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = App.getInstance().getPreferences();
        preferences.edit().putBoolean("inService", true).apply();

        // TIME_GPS is kept as a string and used as the minimum time between updates; the default
        // 60000 ms allows at most one fix a minute, and the distance of 0 lets a fix through
        // without any movement.
        long interval = Long.parseLong(preferences.getString("TIME_GPS", "60000"));
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
        } catch (SecurityException e) {
            // Without the location permission the call throws; the service still shows its
            // notification and stays started, but receives no fixes.
            e.printStackTrace();
        }
        showNotification();
        // START_STICKY has the system restart the service after it is killed, calling this again
        // with a null intent, which is never read here.
        return START_STICKY;
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class).putExtra("FROM_TRACE_SERVICE", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The fixed NOTIFICATION_ID makes each start replace the one notification instead of
        // adding another, and lets onDestroy cancel it.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.trace_notification))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onLocationChanged(Location location) {
        App.getInstance().getBO().postCoordinate(new LatLng(location.getLatitude(), location.getLongitude()), null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

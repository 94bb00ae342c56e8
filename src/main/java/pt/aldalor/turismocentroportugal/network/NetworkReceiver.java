/*
 * Reacts to connectivity and Wi-Fi state broadcasts by starting or stopping the location trace
 * service. The decision uses two stored flags, registration and whether tracing is on, plus
 * whether GPS is enabled. When the network returns, tracing is restarted only for registered users
 * with tracing on and GPS enabled. In every other registered case the tracing flag is cleared.
 * Losing the network stops the service but leaves the flag set, so the next reconnect can start it
 * again.
 */
package pt.aldalor.turismocentroportugal.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.map.TraceService;

import timber.log.Timber;

public class NetworkReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.e("NET IS CALLED");

        SharedPreferences preferences = App.getInstance().getPreferences();

        if(intent.getAction().matches(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().matches(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            boolean status = NetworkUtil.isConnectedToInternet(context);

            if(status){
                // Unregistered users are ignored on reconnect, and their tracing flag is left as
                // it is.
                if(preferences.getBoolean("REGISTADO", false)){
                    if(preferences.getBoolean("inService", false) && verifyGPS(context)){
                        startNotification(context);

                    }else{
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("inService", false);
                        editor.apply();
                    }
                }
            }else{
                // The flag is not cleared here, which is what lets the reconnect branch above
                // restart tracing.
                if(preferences.getBoolean("inService",false)){
                    Intent traceService = new Intent(context, TraceService.class);
                    context.stopService(traceService);
                }
            }
        }
    }


    /**
     * Starts the trace service through an alarm instead of directly. Any alarm already pending on
     * the same intent is cancelled first. A trigger time of 0 is already past, so AlarmManager
     * fires it right away and wakes the device if needed.
     */
    protected void startNotification(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent traceService = new Intent(context, TraceService.class);
        PendingIntent pi = PendingIntent.getService(context, 1, traceService, 0);
        am.cancel(pi);
        am.set(AlarmManager.RTC_WAKEUP, 0, pi);
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count.
     */
    private boolean verifyGPS(Context context){
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }
}

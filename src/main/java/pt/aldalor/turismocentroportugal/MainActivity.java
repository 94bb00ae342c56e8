/*
 * Single activity that hosts every screen fragment in one container. On create it starts the
 * beacon monitoring service and the trace service, and when online it asks the back office for the
 * event parameters and beacon updates. The first launch adds the main menu fragment, and
 * performTransaction later swaps screens into the same container with back-stack entries.
 * getCurrentFile builds the background image path from an id kept in the default preferences.
 */
package pt.aldalor.turismocentroportugal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Response;

import java.io.File;

import pt.aldalor.turismocentroportugal.beacons.BeaconsMonitoringService;
import pt.aldalor.turismocentroportugal.map.TraceService;
import pt.aldalor.turismocentroportugal.menus.MenuXadrez;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds the screens in layout_main, starting with the main menu, and the register/profile button.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, BeaconsMonitoringService.class));
        TraceService.startIfTraced(this);
        // The event's parameters (contact e-mail, location, end date, GPS interval) for the screens,
        // and the beacons to monitor.
        if (Utils.isOnline(this)) {
            App.getInstance().getBO().getParamByEvent(null);
            // The listener does nothing with the response, so whatever this request changes
            // happens inside the back-office call itself.
            App.getInstance().getBO().getUpdatesAndDeletesBeacons(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                }
            });
        }

        // After recreation the fragment manager restores the fragments it already had, so adding
        // the menu again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment menu = MenuXadrez.newInstance();
            Bundle args = new Bundle();
            // Forwards whether the launch came from the trace service; the value is false when the
            // intent has no such extra.
            args.putBoolean("FROM_TRACE_SERVICE", getIntent().getBooleanExtra("FROM_TRACE_SERVICE", false));
            menu.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_main, menu).commit();
        }
    }

    /**
     * Replaces the visible screen and records the transaction, so Back brings the previous screen
     * back.
     */
    public void performTransaction(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void startNewIntent(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /** The background image that BackOffice.getBackground saved, or null when there is none. */
    public static String getCurrentFile() {
        App app = App.getInstance();
        String id = app.getPreferences().getString("backgroundBO", null);
        if (id == null)
            return null;
        // Example: the id "7" gives <files dir>/background7.jpg; a stored id whose file is not on
        // disk also yields null.
        File file = new File(app.getFilesDir(), "background" + id + ".jpg");
        return file.exists() ? file.getAbsolutePath() : null;
    }
}

/*
 * Launches MainActivity through Robolectric and checks its starting state: the fragment in
 * layout_main is MenuXadrez with ten visible buttons whose labels appear in a fixed order, the
 * first service started is BeaconsMonitoringService, and the beacon table ends up with two rows.
 */
package pt.aldalor.turismocentroportugal;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.aldalor.turismocentroportugal.beacons.BeaconsMonitoringService;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.menus.MenuXadrez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerTestBase {
    @Test
    public void startsOnTheMenuOfTenEntriesAndStoresTheBeaconsToMonitor() throws Exception {
        // setup() takes the activity through create, start and resume, so the menu fragment and
        // its views exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        assertTrue(menu instanceof MenuXadrez);
        int[] buttons = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9, R.id.bt10};
        List<String> shown = new ArrayList<>();
        for (int id : buttons) {
            TextView button = menu.getView().findViewById(id);
            // Only buttons on screen are collected, so a hidden or extra button changes the list
            // and fails the equality check.
            if (button.isShown()) shown.add(button.getText().toString());
        }
        assertEquals(Arrays.asList("Agenda", "Contactos", "Registo", "Informações", "Sugestão", "Oradores",
                "Meteorologia", "Apresentações", "Indicações", "Networking"), shown);

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(BeaconsMonitoringService.class.getName(), started.getComponent().getClassName());
        // The beacon count is awaited through waitFor rather than asserted at once, since the rows
        // may be stored after setup returns.
        waitFor(() -> BDHelper.getHelper().getBeaconDao().countOf() == 2);
    }
}

package pt.aldalor.turismocentroportugal.beacons;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.bd.ItemBeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class BeaconsMonitoringTest extends ServerTestBase {
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private static void sync() throws Exception {
        final boolean[] done = {false};
        App.getInstance().getBO().getUpdatesAndDeletesBeacons(r -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void monitoredRegionsFollowTheBeaconSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sync();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconsMonitoringService.class.getName(), started.getComponent().getClassName());

        // Plays the system: the started service is created and listed as running.
        ServiceController<BeaconsMonitoringService> service = Robolectric.buildService(BeaconsMonitoringService.class, started).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Map<String, ItemBeacon> regions = service.get().getMonitoredRegions();
        assertEquals(new TreeSet<>(Arrays.asList(UUID + ":100:1", UUID + ":100:2")), regions.keySet());
        ItemBeacon entrance = regions.get(UUID + ":100:1");

        server.update("beacons", "1", "NAME", "Porta principal");
        server.delete("beacons", "2");
        server.update("beacons", "3", "UUID", UUID.toLowerCase());
        server.update("beacons", "3", "MINOR", "3");
        server.update("beacons", "3", "MAJOR", "100");
        sync();
        assertEquals(new TreeSet<>(Arrays.asList(UUID + ":100:1", UUID + ":100:3")), regions.keySet());
        assertNotSame(entrance, regions.get(UUID + ":100:1"));
        service.destroy();
    }
}

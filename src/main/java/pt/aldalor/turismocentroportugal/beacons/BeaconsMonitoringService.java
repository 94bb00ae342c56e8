package pt.aldalor.turismocentroportugal.beacons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemBeacon;

/**
 * Keeps the beacon regions to monitor, loaded from the database when the service starts and
 * changed as the back office sync asks. Scanning for the beacons is left to the device.
 */
public class BeaconsMonitoringService extends Service {

    private static BeaconsMonitoringService instance;
    private final Map<String, ItemBeacon> monitoredRegions = new HashMap<>();

    public static BeaconsMonitoringService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            for (ItemBeacon beacon : BDHelper.getHelper().getBeaconDao().queryForAll()) {
                addMonitoringBeacon(beacon);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void addMonitoringBeacon(ItemBeacon beacon) {
        monitoredRegions.put(regionId(beacon), beacon);
    }

    public void updateMonitoringBeacon(String regionId, ItemBeacon beacon) {
        monitoredRegions.remove(regionId);
        addMonitoringBeacon(beacon);
    }

    /** Called before the beacon's row is deleted, so its region is read from the database. */
    public void removeMonitoringBeacon(String uuid, String minor, String major, BDHelper db) {
        ItemBeacon beacon = db.getBeacon(uuid, minor, major);
        if (beacon != null) monitoredRegions.remove(regionId(beacon));
    }

    /** The stored region id, or one made of the beacon's uuid, major and minor. */
    private static String regionId(ItemBeacon beacon) {
        return beacon.getRegionId() != null ? beacon.getRegionId()
                : beacon.getBeaconId() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
    }
}

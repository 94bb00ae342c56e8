/*
 * ORMLite entity for one monitored beacon, stored under a composite string id built from its uuid,
 * minor and major. The full constructor builds that id through key, and BDHelper calls the same
 * key for lookups and deletes, so both sides use one format.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemBeacon {
    // uuid, minor and major together name one beacon
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String beaconId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String minor;
    @DatabaseField
    private String major;
    @DatabaseField
    private String option1;
    @DatabaseField
    private String option2;
    @DatabaseField
    private String option3;
    @DatabaseField
    private String option4;
    @DatabaseField
    private String infoId;
    @DatabaseField
    private String regionId;

    /**
     * ORMLite uses this no-argument constructor to rebuild rows read from the table; it leaves
     * every field null.
     */
    public ItemBeacon() {
    }

    public ItemBeacon(String beaconId, String name, String minor, String major, String option1, String option2,
                      String option3, String option4, String infoId, String regionId) {
        // Example: uuid "ab12", minor "3" and major "7" give the id "AB12:3:7".
        this.id = key(beaconId, minor, major);
        this.beaconId = beaconId;
        this.name = name;
        this.minor = minor;
        this.major = major;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.infoId = infoId;
        this.regionId = regionId;
    }

    static String key(String uuid, String minor, String major) {
        // Upper-casing makes the uuid part case-insensitive, while minor and major are used as
        // given; a null uuid throws NullPointerException.
        return uuid.toUpperCase() + ":" + minor + ":" + major;
    }

    public String getBeaconId() { return beaconId; }
    public String getMinor() { return minor; }
    public String getMajor() { return major; }
    public String getRegionId() { return regionId; }
}

/*
 * Maps one stored advert to an ORMLite table, one column per annotated field. Its display counters
 * are the only values read back through getters, and setters write them back, so callers can
 * change a count and save the row again.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemPublicity {
    /**
     * Row key, and the only identity field with a getter, so callers can look up or update this
     * row by id.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String url;
    @DatabaseField
    private String weight;
    /**
     * Stored as an integer column that defaults to 0 when never set, so rows without an explicit
     * order share the same value.
     */
    @DatabaseField
    private int order;
    @DatabaseField
    private String beginDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private String active;
    @DatabaseField
    private String type;
    @DatabaseField
    private int autoClose;
    @DatabaseField
    private String imagelink;
    /**
     * Both counts start at 0 on a new object and are changed only through their setters; the
     * object must be saved again to keep a new count.
     */
    @DatabaseField
    private int numberOfPrints;
    @DatabaseField
    private int numberOfClicks;

    public ItemPublicity() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setUrl(String url) { this.url = url; }
    public void setWeight(String weight) { this.weight = weight; }
    public void setOrder(int order) { this.order = order; }
    public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public void setActive(String active) { this.active = active; }
    public void setType(String type) { this.type = type; }
    public void setAutoClose(int autoClose) { this.autoClose = autoClose; }
    public void setImagelink(String imagelink) { this.imagelink = imagelink; }
    public int getNumberOfPrints() { return numberOfPrints; }
    public void setNumberOfPrints(int numberOfPrints) { this.numberOfPrints = numberOfPrints; }
    public int getNumberOfClicks() { return numberOfClicks; }
    public void setNumberOfClicks(int numberOfClicks) { this.numberOfClicks = numberOfClicks; }
}

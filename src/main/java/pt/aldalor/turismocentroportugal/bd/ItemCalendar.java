/*
 * ORMLite entity for one agenda entry, keyed by a string id. BDHelper reads entries back sorted by
 * their data and then their time strings. Besides the list fields it holds detail-screen text,
 * link and image, a long calendarEventId and a calendarCheck string. The fields are plain bean
 * properties; tag and calendarCheck have setters but no getters.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemCalendar {
    /**
     * String primary key; BDHelper's createOrUpdate replaces the row that has the same id.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String tag;
    /**
     * Kept as text; getAgenda sorts on this column and then on time, so the stored format decides
     * the list order.
     */
    @DatabaseField
    private String data;
    @DatabaseField
    private String time;
    @DatabaseField
    private String localDetail;
    @DatabaseField
    private String descriptionDetail;
    @DatabaseField
    private String linkDetail;
    @DatabaseField
    private String imageDetail;
    @DatabaseField
    private String thumbnail;
    /**
     * A long column that stays 0 when never set.
     */
    @DatabaseField
    private long calendarEventId;
    @DatabaseField
    private String calendarCheck;

    /**
     * ORMLite needs this no-argument constructor to rebuild rows; unset strings stay null and
     * calendarEventId stays 0.
     */
    public ItemCalendar() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public void setTag(String tag) { this.tag = tag; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getLocalDetail() { return localDetail; }
    public void setLocalDetail(String localDetail) { this.localDetail = localDetail; }
    public String getDescriptionDetail() { return descriptionDetail; }
    public void setDescriptionDetail(String descriptionDetail) { this.descriptionDetail = descriptionDetail; }
    public String getLinkDetail() { return linkDetail; }
    public void setLinkDetail(String linkDetail) { this.linkDetail = linkDetail; }
    public String getImageDetail() { return imageDetail; }
    public void setImageDetail(String imageDetail) { this.imageDetail = imageDetail; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public long getCalendarEventId() { return calendarEventId; }
    public void setCalendarEventId(long calendarEventId) { this.calendarEventId = calendarEventId; }
    public void setCalendarCheck(String calendarCheck) { this.calendarCheck = calendarCheck; }
}

/*
 * ORMLite entity for one news item with title, subtitle, description, link, creation text, image
 * link and thumbnail, keyed by a string id. BDHelper stores, fetches and deletes it by that id;
 * subtitle and created can be set but not read back here.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemNew {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String description;
    @DatabaseField
    private String url;
    @DatabaseField
    private String created;
    /**
     * Spelled imagelink, unlike imageLink in ItemInfo; the getter, the setter and the column name
     * all follow this field's spelling.
     */
    @DatabaseField
    private String imagelink;
    @DatabaseField
    private String thumbnail;

    public ItemNew() {
    }

    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setCreated(String created) { this.created = created; }
    public String getImagelink() { return imagelink; }
    public void setImagelink(String imagelink) { this.imagelink = imagelink; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

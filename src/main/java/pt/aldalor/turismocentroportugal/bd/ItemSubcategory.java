/*
 * Maps one subcategory to an ORMLite table, with names, texts, keywords, link, theme, image and
 * the related event id stored as text columns keyed by id.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemSubcategory {
    /**
     * Row key; createOrUpdate with an existing id overwrites that subcategory.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String description2;
    @DatabaseField
    private String keywords;
    @DatabaseField
    private String link;
    @DatabaseField
    private String theme;
    @DatabaseField
    private String created;
    @DatabaseField
    private String imageLink;
    /**
     * The event reference is a plain text column, not a foreign key, so nothing in the database
     * checks that the event exists.
     */
    @DatabaseField
    private String event_id;

    public ItemSubcategory() {
    }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setDescription2(String description2) { this.description2 = description2; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public void setLink(String link) { this.link = link; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setCreated(String created) { this.created = created; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public void setEvent_id(String event_id) { this.event_id = event_id; }
}

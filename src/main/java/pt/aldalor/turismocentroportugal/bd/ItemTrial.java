/*
 * Maps one trial to an ORMLite table: titles, plain and HTML descriptions, links, ordering value,
 * options, tag and two images plus a thumbnail, keyed by id. Only the first image has a getter;
 * the rest is written through setters and persisted by field access.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemTrial {
    /**
     * Row key; saving another trial with the same id through createOrUpdate overwrites this row.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String description;
    /**
     * The column takes the field name as written, so a rename here changes the column that
     * existing rows use.
     */
    @DatabaseField
    private String HTMLDescription;
    @DatabaseField
    private String url;
    @DatabaseField
    private String linkVideo;
    /**
     * Integer column that is 0 when never set, which ties unset trials at the front of an
     * ascending order.
     */
    @DatabaseField
    private int orderValue;
    @DatabaseField
    private String option_1;
    @DatabaseField
    private String option_2;
    @DatabaseField
    private String tag;
    @DatabaseField
    private String image;
    @DatabaseField
    private String image2;
    @DatabaseField
    private String thumbnail;

    public ItemTrial() {
    }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public void setDescription(String description) { this.description = description; }
    public void setHTMLDescription(String HTMLDescription) { this.HTMLDescription = HTMLDescription; }
    public void setUrl(String url) { this.url = url; }
    public void setLinkVideo(String linkVideo) { this.linkVideo = linkVideo; }
    public void setOrderValue(int orderValue) { this.orderValue = orderValue; }
    public void setOption_1(String option_1) { this.option_1 = option_1; }
    public void setOption_2(String option_2) { this.option_2 = option_2; }
    public void setTag(String tag) { this.tag = tag; }
    /**
     * The only getter, so image is the one trial value other classes read from a loaded object.
     */
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public void setImage2(String image2) { this.image2 = image2; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

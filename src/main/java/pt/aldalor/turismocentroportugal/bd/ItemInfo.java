/*
 * ORMLite entity for one information item, the row type that BDHelper.getInfo lists for a theme.
 * The theme column holds the back-office category name, and getInfo matches it after translating
 * the menu label. orderValue and then id fix the order. Four generic option strings carry
 * per-theme data; the directions list, for example, reads the travel mode from option_1.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemInfo {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String url;
    @DatabaseField
    private String created;
    /**
     * Primary sort key in getInfo; an int that is 0 when never set.
     */
    @DatabaseField
    private int orderValue;
    /**
     * Generic per-theme value; the directions list passes it on under the name ComoChegar instead
     * of option_1.
     */
    @DatabaseField
    private String option_1;
    @DatabaseField
    private String option_2;
    @DatabaseField
    private String option_3;
    @DatabaseField
    private String option_4;
    /**
     * Compared for equality with the back-office name, such as "Contactos", not with the
     * translated menu label.
     */
    @DatabaseField
    private String theme;
    @DatabaseField
    private String subcategory;
    @DatabaseField
    private String subcategory_id;
    @DatabaseField
    private String imageLink;
    @DatabaseField
    private String tag;
    @DatabaseField
    private String thumbnail;

    /**
     * ORMLite needs this no-argument constructor to rebuild rows; unset strings stay null and
     * orderValue stays 0.
     */
    public ItemInfo() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setCreated(String created) { this.created = created; }
    public void setOrderValue(int orderValue) { this.orderValue = orderValue; }
    public String getOption_1() { return option_1; }
    public void setOption_1(String option_1) { this.option_1 = option_1; }
    public String getOption_2() { return option_2; }
    public void setOption_2(String option_2) { this.option_2 = option_2; }
    public String getOption_3() { return option_3; }
    public void setOption_3(String option_3) { this.option_3 = option_3; }
    public String getOption_4() { return option_4; }
    public void setOption_4(String option_4) { this.option_4 = option_4; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setSubcategory(String subcategory) { this.subcategory = subcategory; }
    public void setSubcategory_id(String subcategory_id) { this.subcategory_id = subcategory_id; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public void setTag(String tag) { this.tag = tag; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

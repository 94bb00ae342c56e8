/*
 * ORMLite entity for one back-office category, keyed by a string id and written through
 * BDHelper.createOrUpdateItemCategory. Only id and name can be read back here; the other columns
 * are set and stored but have no getters.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemCategory {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    /**
     * Primitive int column, 0 when never set, unlike the string columns, which stay null.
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
    private String thumbnail;

    public ItemCategory() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
    public void setOrderValue(int orderValue) { this.orderValue = orderValue; }
    public void setOption_1(String option_1) { this.option_1 = option_1; }
    public void setOption_2(String option_2) { this.option_2 = option_2; }
    public void setTag(String tag) { this.tag = tag; }
    public void setImage(String image) { this.image = image; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

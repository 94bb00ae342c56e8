/*
 * ORMLite entity for a country with name, image and thumbnail, keyed by a string id; every member
 * besides the constructor is a setter, so nothing is read back through this class.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemCountry {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String image;
    @DatabaseField
    private String thumbnail;

    public ItemCountry() {
    }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setImage(String image) { this.image = image; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

/*
 * ORMLite entity for one file entry, keyed by a string id. It holds name, extension and url, plus
 * location, title, two descriptions, a thumbnail and imageFile360. BDHelper stores, fetches and
 * deletes it by that id. Apart from the constructor, every member is a setter.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemFile360 {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String extension;
    @DatabaseField
    private String url;
    @DatabaseField
    private String location_opc;
    @DatabaseField
    private String title_opc;
    @DatabaseField
    private String type;
    /**
     * An int column, unlike the string tag columns of the other entities; it stays 0 when never
     * set.
     */
    @DatabaseField
    private int tag_opc;
    @DatabaseField
    private String descricao_opc_1;
    @DatabaseField
    private String descricao_opc_2;
    @DatabaseField
    private String thumbnail_opc;
    @DatabaseField
    private String imageFile360;

    public ItemFile360() {
    }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setExtension(String extension) { this.extension = extension; }
    public void setUrl(String url) { this.url = url; }
    public void setLocation_opc(String location_opc) { this.location_opc = location_opc; }
    public void setTitle_opc(String title_opc) { this.title_opc = title_opc; }
    public void setType(String type) { this.type = type; }
    public void setTag_opc(int tag_opc) { this.tag_opc = tag_opc; }
    public void setDescricao_opc_1(String descricao_opc_1) { this.descricao_opc_1 = descricao_opc_1; }
    public void setDescricao_opc_2(String descricao_opc_2) { this.descricao_opc_2 = descricao_opc_2; }
    public void setThumbnail_opc(String thumbnail_opc) { this.thumbnail_opc = thumbnail_opc; }
    public void setImageFile360(String imageFile360) { this.imageFile360 = imageFile360; }
}

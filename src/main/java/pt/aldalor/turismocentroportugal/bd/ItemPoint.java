/*
 * Maps one stored point of interest to a table through ORMLite. Each annotated field becomes a
 * column named after the field, and the whole object is written or read as one row. Only setters
 * are declared: ORMLite reads and writes the private fields directly, so stored values reach the
 * database without getters.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * With no table name given, ORMLite derives the table name from the class name, so renaming the
 * class changes which table is used.
 */
@DatabaseTable
public class ItemPoint {
    /**
     * Primary key of the row. With createOrUpdate, a second object with the same id replaces the
     * stored row; with create, it is rejected as a duplicate key.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String thumbnail;
    /**
     * Coordinates are stored as text, so any map code must parse them into numbers; a non-numeric
     * value is stored as given.
     */
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String theme;
    @DatabaseField
    private String title;
    @DatabaseField
    private String tag_opc;
    @DatabaseField
    private String optional_1;
    @DatabaseField
    private String optional_2;
    @DatabaseField
    private String optional_3;
    @DatabaseField
    private String optional_4;
    @DatabaseField
    private String descricao;
    @DatabaseField
    private String imageLink;
    @DatabaseField
    private String url;
    @DatabaseField
    private String descricao_opc_1;
    @DatabaseField
    private String descricao_opc_2;
    @DatabaseField
    private String descricao_opc_3;
    @DatabaseField
    private String location_opc;
    @DatabaseField
    private String title_opc;
    @DatabaseField
    private String imageLinkOpc;

    /**
     * ORMLite needs this no-argument constructor to build objects from query results before it
     * fills the fields.
     */
    public ItemPoint() {
    }

    /**
     * Must be set before saving, because the id is the row's key.
     */
    public void setId(String id) { this.id = id; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setTitle(String title) { this.title = title; }
    public void setTag_opc(String tag_opc) { this.tag_opc = tag_opc; }
    public void setOptional_1(String optional_1) { this.optional_1 = optional_1; }
    public void setOptional_2(String optional_2) { this.optional_2 = optional_2; }
    public void setOptional_3(String optional_3) { this.optional_3 = optional_3; }
    public void setOptional_4(String optional_4) { this.optional_4 = optional_4; }
    public void setDescricao(String descricao) { this.descricao = descricao; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public void setUrl(String url) { this.url = url; }
    public void setDescricao_opc_1(String descricao_opc_1) { this.descricao_opc_1 = descricao_opc_1; }
    public void setDescricao_opc_2(String descricao_opc_2) { this.descricao_opc_2 = descricao_opc_2; }
    public void setDescricao_opc_3(String descricao_opc_3) { this.descricao_opc_3 = descricao_opc_3; }
    public void setLocation_opc(String location_opc) { this.location_opc = location_opc; }
    public void setTitle_opc(String title_opc) { this.title_opc = title_opc; }
    public void setImageLinkOpc(String imageLinkOpc) { this.imageLinkOpc = imageLinkOpc; }
}

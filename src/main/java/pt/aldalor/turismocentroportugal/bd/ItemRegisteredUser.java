/*
 * Maps one registered participant to an ORMLite table: name, identifiers, country and team
 * references, free text and images, one column per field. Only the image has a getter; the other
 * fields are written through setters and persisted by ORMLite's field access.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemRegisteredUser {
    /**
     * Row key; a participant saved twice with the same id through createOrUpdate keeps a single
     * row.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String dorsal;
    @DatabaseField
    private String frontal;
    @DatabaseField
    private String countryId;
    @DatabaseField
    private String country;
    @DatabaseField
    private String teamId;
    @DatabaseField
    private String team;
    @DatabaseField
    private String description;
    @DatabaseField
    private String option1;
    @DatabaseField
    private String option2;
    @DatabaseField
    private String option3;
    /**
     * The image and its thumbnail are separate columns, so each must be set on its own; setting
     * one leaves the other unchanged.
     */
    @DatabaseField
    private String image;
    @DatabaseField
    private String imageThumb;

    public ItemRegisteredUser() {
    }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setDorsal(String dorsal) { this.dorsal = dorsal; }
    public void setFrontal(String frontal) { this.frontal = frontal; }
    public void setCountryId(String countryId) { this.countryId = countryId; }
    public void setCountry(String country) { this.country = country; }
    public void setTeamId(String teamId) { this.teamId = teamId; }
    public void setTeam(String team) { this.team = team; }
    public void setDescription(String description) { this.description = description; }
    public void setOption1(String option1) { this.option1 = option1; }
    public void setOption2(String option2) { this.option2 = option2; }
    public void setOption3(String option3) { this.option3 = option3; }
    /**
     * The only getter, so the stored image is the one value other classes read back from a loaded
     * object.
     */
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public void setImageThumb(String imageThumb) { this.imageThumb = imageThumb; }
}

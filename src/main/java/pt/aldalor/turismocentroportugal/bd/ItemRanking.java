/*
 * Maps one ranking entry to an ORMLite table. Each entry ties a classified participant or team to
 * a category and a trial, with its position, time and progress. The object is filled through
 * setters and saved as one row keyed by id.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemRanking {
    /**
     * Row key; saving another entry with the same id through createOrUpdate overwrites this one.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String categoryName;
    @DatabaseField
    private String categoryId;
    @DatabaseField
    private String trialId;
    @DatabaseField
    private String trialName;
    @DatabaseField
    private String type;
    @DatabaseField
    private String classified;
    @DatabaseField
    private String classifiedId;
    /**
     * Integer column; an entry saved without a rank is stored as 0, which is indistinguishable
     * from an explicit 0.
     */
    @DatabaseField
    private int rank;
    /**
     * Time, progress and date are kept as text exactly as received, so sorting them orders them as
     * text, not as numbers or dates.
     */
    @DatabaseField
    private String time;
    @DatabaseField
    private String progress;
    @DatabaseField
    private String date;
    @DatabaseField
    private String option;
    @DatabaseField
    private String teamName;
    @DatabaseField
    private String thumbnail;

    public ItemRanking() {
    }

    public void setId(String id) { this.id = id; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public void setTrialId(String trialId) { this.trialId = trialId; }
    public void setTrialName(String trialName) { this.trialName = trialName; }
    public void setType(String type) { this.type = type; }
    public void setClassified(String classified) { this.classified = classified; }
    public void setClassifiedId(String classifiedId) { this.classifiedId = classifiedId; }
    public void setRank(int rank) { this.rank = rank; }
    public void setTime(String time) { this.time = time; }
    public void setProgress(String progress) { this.progress = progress; }
    public void setDate(String date) { this.date = date; }
    public void setOption(String option) { this.option = option; }
    public void setTeamName(String teamName) { this.teamName = teamName; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}

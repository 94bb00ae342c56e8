/*
 * ORMLite entity that links a category to a trial by their ids and keeps both names and an order
 * value alongside. The row key is generated, so BDHelper finds a link by the pair of ids rather
 * than by key.
 */
package pt.aldalor.turismocentroportugal.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ItemCategoryTrialRel {
    /**
     * Package-private so BDHelper can copy the stored row's id onto a relation before updating it;
     * ORMLite fills it in on create.
     */
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    private String categoryId;
    @DatabaseField
    private String categoryName;
    @DatabaseField
    private String trialId;
    @DatabaseField
    private String trialName;
    @DatabaseField
    private int orderValue;

    public ItemCategoryTrialRel() {
    }

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getTrialId() { return trialId; }
    public void setTrialId(String trialId) { this.trialId = trialId; }
    public void setTrialName(String trialName) { this.trialName = trialName; }
    public void setOrderValue(int orderValue) { this.orderValue = orderValue; }
}

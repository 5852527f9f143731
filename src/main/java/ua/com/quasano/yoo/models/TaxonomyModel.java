/*
 * An immutable taxonomy entry: the constructor sets the group id, taxonomy id, weight and name
 * once, and only getters follow, so the values never change after creation.
 */
package ua.com.quasano.yoo.models;

public class TaxonomyModel {
    private int groupId;
    private int taxonomyId;
    private int weight;
    private String taxName;

    public TaxonomyModel(int groupId, int taxonomyId, int weight, String taxName) {
        this.groupId = groupId;
        this.taxonomyId = taxonomyId;
        this.weight = weight;
        this.taxName = taxName;
    }

    public int getGroupId() {
        return groupId;
    }
    public int getTaxonomyId() {
        return taxonomyId;
    }
    public int getWeight() {
        return weight;
    }
    public String getTaxName() {
        return taxName;
    }
}

/*
 * Holds one course as a row of a store list. Gson fills it from the JSON keys named on each field,
 * and callers read it only through the getters, since nothing here sets a field.
 */
package co.valmera.app.data.model.videostore.course;

import com.google.gson.annotations.SerializedName;

/** A course of the org's store as a list shows it. */
public class CourseBaseModel {
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;
    @SerializedName("price") private Float price;
    @SerializedName("totalPayableAmount") private Float totalPayableAmount;
    /**
     * The flags are boxed Integers, so a key the answer leaves out stays null rather than 0, and
     * unboxing it then throws.
     */
    @SerializedName("isPurchased") private Integer isPurchased;
    @SerializedName("isOwn") private Integer isOwn;
    @SerializedName("isReselling") private Integer isReselling;

    public String getId() { return id; }
    public String getName() { return name; }
    public Float getPrice() { return price; }
    public Float getTotalPayableAmount() { return totalPayableAmount; }
    public Integer getIsPurchased() { return isPurchased; }
    public Integer getIsOwn() { return isOwn; }
    public Integer getIsReselling() { return isReselling; }
}

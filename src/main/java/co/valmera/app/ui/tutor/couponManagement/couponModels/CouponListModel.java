/*
 * Gson model of one coupon as the backend returns it inside CouponBaseModel's data. Each field is
 * filled from its SerializedName key and read through a plain getter; there are no setters.
 * Numbers and flags use boxed types, so a key missing from the JSON leaves the field null rather
 * than 0 or false, and callers must check for null before unboxing. Several fields carry the
 * sentinel values noted on them.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

/** One coupon as the backend keeps it: its discount, validity, limits and who it is for. */
public class CouponListModel {
    @SerializedName("code") private String code;
    @SerializedName("name") private String name;
    /** "FLAT" or "PERCENTAGE". */
    @SerializedName("discountType") private String discountType;
    /**
     * Kept as raw text; the value is not parsed here.
     */
    @SerializedName("creditMode") private String creditMode;
    @SerializedName("amount") private Float amount;
    /** -1 when a percent discount has no maximum. */
    @SerializedName("maxAmount") private Float maxAmount;
    /** Epoch millis as text; the end is "-1" for a coupon without an end. */
    @SerializedName("startDateTime") private String startDateTime;
    @SerializedName("endDateTime") private String endDateTime;
    /**
     * Boxed, so a coupon sent without a minimum reads as null, not 0.
     */
    @SerializedName("minimumCartValueAllowed") private Float minimumCartValueAllowed;
    /**
     * Gson fills fields by their keys, so a getter name such as getIsActive has no effect on
     * parsing.
     */
    @SerializedName("isActive") private Boolean isActive;
    /** "PUBLIC" or "PRIVATE". */
    @SerializedName("couponType") private String couponType;
    @SerializedName("applicableToAllCourses") private Boolean applicableToAllCourses;
    @SerializedName("applicableToAllStudents") private Boolean applicableToAllStudents;
    /** -1 for unlimited. */
    @SerializedName("totalLimit") private Integer totalLimit;
    /**
     * Null when the key is absent, like every boxed field here.
     */
    @SerializedName("userLimit") private Integer userLimit;
    @SerializedName("visible") private Boolean visible;

    /**
     * Each getter returns its field as parsed, null included.
     */
    public String getCode() { return code; }
    public String getName() { return name; }
    public String getDiscountType() { return discountType; }
    public String getCreditMode() { return creditMode; }
    public Float getAmount() { return amount; }
    public Float getMaxAmount() { return maxAmount; }
    public String getStartDateTime() { return startDateTime; }
    public String getEndDateTime() { return endDateTime; }
    public Float getMinimumCartValueAllowed() { return minimumCartValueAllowed; }
    public Boolean getIsActive() { return isActive; }
    public String getCouponType() { return couponType; }
    public Boolean getApplicableToAllCourses() { return applicableToAllCourses; }
    public Boolean getApplicableToAllStudents() { return applicableToAllStudents; }
    public Integer getTotalLimit() { return totalLimit; }
    public Integer getUserLimit() { return userLimit; }
    public Boolean getVisible() { return visible; }
}

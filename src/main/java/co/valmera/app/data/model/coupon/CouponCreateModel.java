/*
 * Holds a coupon's fields as they are set through the setters, and Gson writes each one under the
 * JSON key in its annotation. The class only stores values: no setter checks a value or ties one
 * field to another, so any rule between fields, such as start before end, is left to the caller.
 * With a default Gson, a boxed field that was never set stays null and is left out of the JSON.
 */
package co.valmera.app.data.model.coupon;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/**
 * A coupon as the creation steps build it and send it: step 1 fills the discount and validity,
 * step 2 the name, code, limits and scope, steps 3 and 4 the logs of courses and students chosen.
 */
public class CouponCreateModel {
    @SerializedName("discountType") private String discountType;
    @SerializedName("creditMode") private String creditMode;
    /**
     * Boxed Float, so an amount that was never set stays null and is omitted rather than sent as
     * 0.
     */
    @SerializedName("amount") private Float amount;
    @SerializedName("maxAmount") private Float maxAmount;
    /**
     * Both dates are plain strings; nothing here parses them, so their format is whatever the
     * caller passes.
     */
    @SerializedName("startDateTime") private String startDateTime;
    @SerializedName("endDateTime") private String endDateTime;
    /**
     * A primitive float, unlike amount and maxAmount, so it is never null and is written as 0.0
     * when no value is set.
     */
    @SerializedName("minimumCartValueAllowed") private float minimumCartValueAllowed;
    /**
     * The flags are boxed Booleans, so each one tells unset (null) apart from false.
     */
    @SerializedName("active") private Boolean active;
    @SerializedName("name") private String name;
    @SerializedName("code") private String code;
    @SerializedName("couponType") private String couponType;
    @SerializedName("applicableToAllStudents") private Boolean applicableToAllStudents;
    @SerializedName("applicableToAllCourses") private Boolean applicableToAllCourses;
    /**
     * Boxed limits: null means no limit value was set, which differs from a limit of 0.
     */
    @SerializedName("totalLimit") private Integer totalLimit;
    @SerializedName("userLimit") private Integer userLimit;
    @SerializedName("visible") private Boolean visible;
    /**
     * Gson writes these JsonArray values into the JSON as they stand, so the shape of their
     * elements is set by whoever builds them.
     */
    @SerializedName("appliedFiltersCourses") private JsonArray appliedFiltersCourses;
    @SerializedName("appliedFiltersUsers") private JsonArray appliedFiltersUsers;

    public String getDiscountType() { return discountType; }
    public void setDiscountType(String discountType) { this.discountType = discountType; }
    public String getCreditMode() { return creditMode; }
    public void setCreditMode(String creditMode) { this.creditMode = creditMode; }
    public Float getAmount() { return amount; }
    public void setAmount(Float amount) { this.amount = amount; }
    public Float getMaxAmount() { return maxAmount; }
    public void setMaxAmount(Float maxAmount) { this.maxAmount = maxAmount; }
    public String getStartDateTime() { return startDateTime; }
    public void setStartDateTime(String startDateTime) { this.startDateTime = startDateTime; }
    public String getEndDateTime() { return endDateTime; }
    public void setEndDateTime(String endDateTime) { this.endDateTime = endDateTime; }
    public float getMinimumCartValueAllowed() { return minimumCartValueAllowed; }
    public void setMinimumCartValueAllowed(float value) { this.minimumCartValueAllowed = value; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCouponType() { return couponType; }
    public void setCouponType(String couponType) { this.couponType = couponType; }
    public Boolean getApplicableToAllStudents() { return applicableToAllStudents; }
    public void setApplicableToAllStudents(Boolean value) { this.applicableToAllStudents = value; }
    public Boolean getApplicableToAllCourses() { return applicableToAllCourses; }
    public void setApplicableToAllCourses(Boolean value) { this.applicableToAllCourses = value; }
    public Integer getTotalLimit() { return totalLimit; }
    public void setTotalLimit(Integer totalLimit) { this.totalLimit = totalLimit; }
    public Integer getUserLimit() { return userLimit; }
    public void setUserLimit(Integer userLimit) { this.userLimit = userLimit; }
    public Boolean getVisible() { return visible; }
    public void setVisible(Boolean visible) { this.visible = visible; }
    public JsonArray getAppliedFiltersCourses() { return appliedFiltersCourses; }
    /**
     * Stores the caller's array reference itself, so later changes to that array show up in this
     * model; the same holds for the users filter setter below.
     */
    public void setAppliedFiltersCourses(JsonArray events) { this.appliedFiltersCourses = events; }
    public JsonArray getAppliedFiltersUsers() { return appliedFiltersUsers; }
    public void setAppliedFiltersUsers(JsonArray events) { this.appliedFiltersUsers = events; }
}

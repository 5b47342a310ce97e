/*
 * Carries one redemption record as Gson fills it from JSON, each field bound to the key of its own
 * name and read through plain getters.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

/** One use of a coupon: who used it on which course, and the amounts. */
public class CouponRedemptionModel {
    @SerializedName("studentName") private String studentName;
    @SerializedName("courseName") private String courseName;
    /**
     * The amounts are boxed, so a key absent from the answer leaves its field null and callers
     * must check before unboxing.
     */
    @SerializedName("coursePrice") private Float coursePrice;
    @SerializedName("discount") private Float discount;
    @SerializedName("amountPaid") private Float amountPaid;
    @SerializedName("redeemedAt") private Long redeemedAt;

    public String getStudentName() { return studentName; }
    public String getCourseName() { return courseName; }
    public Float getCoursePrice() { return coursePrice; }
    public Float getDiscount() { return discount; }
    public Float getAmountPaid() { return amountPaid; }
    public Long getRedeemedAt() { return redeemedAt; }
}

package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

/** A row of the coupon listing. */
public class CouponListingModel {
    @SerializedName("couponCode") private Code couponCode;
    @SerializedName("couponStatus") private Status couponStatus;
    @SerializedName("couponType") private Type couponType;
    @SerializedName("name") private String name;
    /** What the coupon takes off, as the row shows it ("₹100 off", "10% off"). */
    @SerializedName("discountText") private String discountText;
    @SerializedName("usedCount") private Integer usedCount;
    @SerializedName("deeplink") private String deeplink;
    /** 1 when the tutor may still edit, activate or delete the coupon. */
    @SerializedName("isEditable") private Integer isEditable;

    public Code getCouponCode() { return couponCode; }
    public Status getCouponStatus() { return couponStatus; }
    public Type getCouponType() { return couponType; }
    public String getName() { return name; }
    public String getDiscountText() { return discountText; }
    public Integer getUsedCount() { return usedCount; }
    public String getDeeplink() { return deeplink; }
    public Integer getIsEditable() { return isEditable; }

    public static class Code {
        @SerializedName("code") private String code;
        public String getCode() { return code; }
    }

    /** ACTIVE, INACTIVE, EXPIRED, EXHAUSTED or COMING SOON. */
    public static class Status {
        @SerializedName("status") private String status;
        public String getStatus() { return status; }
    }

    /** "Public" or "Private". */
    public static class Type {
        @SerializedName("type") private String type;
        public String getType() { return type; }
    }
}

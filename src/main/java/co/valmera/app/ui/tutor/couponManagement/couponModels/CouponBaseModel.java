package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

/** The backend's answer about one coupon: the coupon, or whether a code is still free. */
public class CouponBaseModel {
    @SerializedName("message") private String message;
    @SerializedName("data") private Data data;

    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        @SerializedName("coupon") private CouponListModel coupon;
        @SerializedName("available") private Boolean available;

        public CouponListModel getCoupon() { return coupon; }
        public Boolean getAvailable() { return available; }
    }
}

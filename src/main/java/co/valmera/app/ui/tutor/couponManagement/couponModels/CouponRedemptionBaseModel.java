package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of a coupon's uses and how many there are in all. */
public class CouponRedemptionBaseModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("totalCount") private Integer totalCount;
        @SerializedName("redemptions") private List<CouponRedemptionModel> redemptions;

        public Integer getTotalCount() { return totalCount; }
        public List<CouponRedemptionModel> getRedemptions() { return redemptions; }
    }
}

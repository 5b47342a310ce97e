package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of the org's coupons and how many match in all. */
public class CouponListingBaseModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("totalCount") private Integer totalCount;
        @SerializedName("coupons") private List<CouponListingModel> coupons;

        public Integer getTotalCount() { return totalCount; }
        public List<CouponListingModel> getCoupons() { return coupons; }
    }
}

package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

/** The answer to a status change ("updated") or a delete ("deleted"). */
public class CouponResponseModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("deleted") private Boolean deleted;
        @SerializedName("updated") private Boolean updated;

        public Boolean getDeleted() { return deleted; }
        public Boolean getUpdated() { return updated; }
    }
}

/*
 * Maps the students answer in three nested layers: the outer data, an inner data holding the page,
 * and the page's users. Gson fills them and getters read them back.
 */
package co.valmera.app.ui.tutor.couponManagement.couponModels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of the students a coupon is for: the answer's data holds the page as "data". */
public class CouponStudentBaseModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        /**
         * This second data level puts the users at getData().getData().getUsers(), and any level
         * may be null if its key is missing from the answer.
         */
        @SerializedName("data") private Page data;

        public Page getData() { return data; }
    }

    public static class Page {
        @SerializedName("totalCount") private Integer totalCount;
        @SerializedName("users") private List<User> users;

        public Integer getTotalCount() { return totalCount; }
        public List<User> getUsers() { return users; }
    }

    public static class User {
        @SerializedName("id") private String id;
        @SerializedName("name") private String name;
        @SerializedName("mobile") private String mobile;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getMobile() { return mobile; }
    }
}

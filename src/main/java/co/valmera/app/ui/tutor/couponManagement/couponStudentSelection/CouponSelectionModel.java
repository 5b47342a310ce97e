package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of the org's students a coupon may be for, with how many match in all. */
public class CouponSelectionModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("totalCount") private Integer totalCount;
        @SerializedName("students") private ArrayList<Student> students;

        public Integer getTotalCount() { return totalCount; }
        public ArrayList<Student> getStudents() { return students; }
    }

    /** A student with the names of the courses he bought and the batches he is in. */
    public static class Student {
        @SerializedName("id") private String id;
        @SerializedName("name") private String name;
        @SerializedName("mobile") private String mobile;
        @SerializedName("courses") private ArrayList<String> courses;
        @SerializedName("batches") private ArrayList<String> batches;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getMobile() { return mobile; }
        public ArrayList<String> getCourses() { return courses; }
        public ArrayList<String> getBatches() { return batches; }
    }
}

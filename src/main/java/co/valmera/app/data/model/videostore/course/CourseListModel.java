package co.valmera.app.data.model.videostore.course;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A page of store courses: the answer's "data" holds the page. */
public class CourseListModel {
    @SerializedName("data") private CourseList courseList;

    public CourseList getCourseList() { return courseList; }

    public static class CourseList {
        @SerializedName("categoryIdHeader") private String categoryIdHeader;
        /** The title of the categories asked for, when the list is of some categories. */
        public String getCategoryIdHeader() { return categoryIdHeader; }
        @SerializedName("totalCount") private Integer totalCount;
        @SerializedName("courses") private ArrayList<CourseBaseModel> courses;

        public Integer getTotalCount() { return totalCount; }
        public ArrayList<CourseBaseModel> getCourses() { return courses; }
    }
}

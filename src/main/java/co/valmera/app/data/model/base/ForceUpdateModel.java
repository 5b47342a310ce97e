/*
 * Gson reads the force-update answer into this model. data holds a ForceUpdate whose fields map by
 * their serialized names. The getters and setters only read and write the fields. @Expose matters
 * only to a Gson set to handle exposed fields alone; a default Gson reads every field anyway.
 */
package co.valmera.app.data.model.base;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The backend's answer to the force-update check. */
public class ForceUpdateModel extends BaseResponseModel {

    /**
     * This is null when the answer has no "data" object.
     */
    @Expose
    @SerializedName("data")
    private ForceUpdate data;

    public ForceUpdate getData() {
        return data;
    }

    public void setData(ForceUpdate data) {
        this.data = data;
    }

    /** Whether and how the app must update: toUpdate is 1 for yes, versionName the store version. */
    public static class ForceUpdate {

        /**
         * This is 0 when the key is absent.
         */
        @Expose
        @SerializedName("toUpdate")
        private int toUpdate;

        /**
         * This starts as "" instead of null, so it stays non-null when the key is missing. An
         * explicit JSON null still replaces it.
         */
        @Expose
        @SerializedName("versionName")
        private String versionName = "";

        /**
         * Gson maps by field name, so the isForceUpdate()/setForceUpdate accessor names have no
         * effect on parsing.
         */
        @Expose
        @SerializedName("isForceUpdate")
        private boolean isForceUpdate;

        @Expose
        @SerializedName("isEnableInAppUpdate")
        private boolean isEnableInAppUpdate;

        @Expose
        @SerializedName("title")
        private String title;

        /**
         * This is read from inside data. It is separate from the top-level message that
         * ForceUpdateModel inherits.
         */
        @Expose
        @SerializedName("message")
        private String message;

        public int getToUpdate() {
            return toUpdate;
        }

        public void setToUpdate(int toUpdate) {
            this.toUpdate = toUpdate;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public boolean isForceUpdate() {
            return isForceUpdate;
        }

        public void setForceUpdate(boolean isForceUpdate) {
            this.isForceUpdate = isForceUpdate;
        }

        public boolean isEnableInAppUpdate() {
            return isEnableInAppUpdate;
        }

        public void setEnableInAppUpdate(boolean isEnableInAppUpdate) {
            this.isEnableInAppUpdate = isEnableInAppUpdate;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}

/*
 * Gson reads and writes only id, url, fileName and mimeType; localPath, pathUri and isUploaded are
 * transient, so they exist only on the device. The parcel code still carries all seven, so a
 * pending upload keeps its local file and status when passed between screens. The parcel
 * constructor must read in exactly the order writeToParcel writes.
 */
package co.valmera.app.data.model.notices.history;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A file attached to a notice, homework or test: its url once uploaded, and while it is still on
 * the device its local path and uri. isUploaded is 0 while pending, 1 once uploaded, 2 when the
 * upload failed (AppConstants.AttachmentUploadStatus).
 */
public class Attachment implements Parcelable {

    @SerializedName("id")
    private Integer id;
    @SerializedName("url")
    private String url = "";
    @SerializedName("fileName")
    private String fileName = "";
    @SerializedName("mimeType")
    private String mimeType;
    private transient String localPath = "";
    private transient Uri pathUri;
    /**
     * Starts at 0, the pending status, for a new attachment or one Gson builds.
     */
    private transient int isUploaded;

    public Attachment() {
    }

    protected Attachment(Parcel in) {
        // readValue keeps a null id null, which readInt could not.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        url = in.readString();
        fileName = in.readString();
        mimeType = in.readString();
        localPath = in.readString();
        // pathUri may be null; writeParcelable writes a null marker and readParcelable returns
        // null for it.
        pathUri = in.readParcelable(Uri.class.getClassLoader());
        isUploaded = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(localPath);
        // flags is passed on to the Uri's own parcel write.
        dest.writeParcelable(pathUri, flags);
        dest.writeInt(isUploaded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /** Empty until the file is uploaded. */
    public String getUrl() {
        // A null url, whether set through setUrl or read back from the parcel, comes back as an
        // empty string, so callers can test emptiness without a null check.
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Empty for a file that is only on the server. */
    public String getLocalPath() {
        // Like getUrl, a null path comes back as an empty string.
        return localPath == null ? "" : localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Uri getPathUri() {
        return pathUri;
    }

    public void setPathUri(Uri pathUri) {
        this.pathUri = pathUri;
    }

    public int getIsUploaded() {
        return isUploaded;
    }

    /**
     * Stores any int as given; the class comment lists the meanings of 0, 1 and 2.
     */
    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }
}

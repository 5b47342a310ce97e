/*
 * Carries a deeplink's target screen and eight string parameters. Gson fills it from JSON, and it
 * is rebuilt from a Parcel when it is passed between Android components. The Parcel constructor
 * reads the nine strings in exactly the order that writeToParcel writes them, so the two must
 * change together. The getters and setters only read and write the fields.
 */
package co.valmera.app.data.model.common.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A deeplink: the screen to open and its string parameters (paramList is a ParamList as JSON). */
public class DeeplinkModel implements Parcelable {

    /**
     * Expose matters only to a Gson instance built to skip unexposed fields; every field here
     * carries it, so all nine are read and written either way.
     */
    @Expose
    @SerializedName("screen")
    private String screen;

    @Expose
    @SerializedName("paramOne")
    private String paramOne;

    @Expose
    @SerializedName("paramTwo")
    private String paramTwo;

    @Expose
    @SerializedName("paramThree")
    private String paramThree;

    @Expose
    @SerializedName("paramFour")
    private String paramFour;

    @Expose
    @SerializedName("paramFive")
    private String paramFive;

    @Expose
    @SerializedName("paramSix")
    private String paramSix;

    @Expose
    @SerializedName("paramSource")
    private String paramSource;

    @Expose
    @SerializedName("paramList")
    private String paramList;

    /**
     * No-argument constructor for Gson and for callers that fill the fields through setters; every
     * field starts null.
     */
    public DeeplinkModel() {
    }

    /**
     * Rebuilds a model from a Parcel that writeToParcel wrote; readString gives back null where
     * null was written, so null parameters survive the round trip.
     */
    protected DeeplinkModel(Parcel in) {
        screen = in.readString();
        paramOne = in.readString();
        paramTwo = in.readString();
        paramThree = in.readString();
        paramFour = in.readString();
        paramFive = in.readString();
        paramSix = in.readString();
        paramSource = in.readString();
        paramList = in.readString();
    }

    /**
     * Writes screen first and paramList last. A new field must be added at the same place here and
     * in the Parcel constructor, or every later string lands in the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(screen);
        dest.writeString(paramOne);
        dest.writeString(paramTwo);
        dest.writeString(paramThree);
        dest.writeString(paramFour);
        dest.writeString(paramFive);
        dest.writeString(paramSix);
        dest.writeString(paramSource);
        dest.writeString(paramList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to unparcel the class; newArray returns an
     * array of nulls.
     */
    public static final Creator<DeeplinkModel> CREATOR = new Creator<DeeplinkModel>() {
        @Override
        public DeeplinkModel createFromParcel(Parcel in) {
            return new DeeplinkModel(in);
        }

        @Override
        public DeeplinkModel[] newArray(int size) {
            return new DeeplinkModel[size];
        }
    };

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getParamOne() {
        return paramOne;
    }

    public void setParamOne(String paramOne) {
        this.paramOne = paramOne;
    }

    public String getParamTwo() {
        return paramTwo;
    }

    public void setParamTwo(String paramTwo) {
        this.paramTwo = paramTwo;
    }

    public String getParamThree() {
        return paramThree;
    }

    public void setParamThree(String paramThree) {
        this.paramThree = paramThree;
    }

    public String getParamFour() {
        return paramFour;
    }

    public void setParamFour(String paramFour) {
        this.paramFour = paramFour;
    }

    public String getParamFive() {
        return paramFive;
    }

    public void setParamFive(String paramFive) {
        this.paramFive = paramFive;
    }

    public String getParamSix() {
        return paramSix;
    }

    public void setParamSix(String paramSix) {
        this.paramSix = paramSix;
    }

    public String getParamSource() {
        return paramSource;
    }

    public void setParamSource(String paramSource) {
        this.paramSource = paramSource;
    }

    public String getParamList() {
        return paramList;
    }

    public void setParamList(String paramList) {
        this.paramList = paramList;
    }
}

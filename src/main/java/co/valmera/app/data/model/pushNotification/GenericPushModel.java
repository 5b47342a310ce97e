package co.valmera.app.data.model.pushNotification;

import com.google.gson.annotations.SerializedName;

/** A push of type NEW_PUSH: its title and text, an optional picture and action button. */
public class GenericPushModel {

    @SerializedName("titleText")
    private String titleText;

    @SerializedName("contentText")
    private String contentText;

    /** AppConstants.YesNo value: promotional pushes show only when the organisation allows them. */
    @SerializedName("isPromotional")
    private int isPromotional;

    @SerializedName("showPicture")
    private int showPicture;

    @SerializedName("pictureUrl")
    private String pictureUrl;

    @SerializedName("showActionButton")
    private int showActionButton;

    @SerializedName("actionButtonText")
    private String actionButtonText;

    public String getTitleText() { return titleText; }

    public void setTitleText(String titleText) { this.titleText = titleText; }

    public String getContentText() { return contentText; }

    public void setContentText(String contentText) { this.contentText = contentText; }

    public int getIsPromotional() { return isPromotional; }

    public int getShowPicture() { return showPicture; }

    public String getPictureUrl() { return pictureUrl; }

    public int getShowActionButton() { return showActionButton; }

    public String getActionButtonText() { return actionButtonText; }
}

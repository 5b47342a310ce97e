package co.valmera.app.data.model.notifications;

import co.valmera.app.data.model.base.JsonParcelable;

/** A notification a tutor sent or scheduled, as the backend lists it. */
public class NotificationData extends JsonParcelable {

    public static final Creator<NotificationData> CREATOR = creator(NotificationData.class);

    public String _id;
    /** The title. */
    public String type;
    public String message;
    /** The recipients' labels, comma separated. */
    public String recipients;
    public String imageUrl;
    public String imageName;
    public Integer sendSMS;
    public int recipientCount;
    /** Whether it has gone out: a scheduled one only from its time on. */
    public boolean sent;
    private String scheduledAt;
    /** The landing screen's LandingModel as JSON. */
    private String deeplinkForEdit;

    public String getScheduledAt() {
        return scheduledAt;
    }

    public String getDeeplinkForEdit() {
        return deeplinkForEdit;
    }
}

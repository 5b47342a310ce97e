package co.valmera.app.data.model.notifications;

import co.valmera.app.data.model.base.JsonParcelable;

/** Someone a notification can go to: a batch (value: its code), a course (its id) or all app downloads. */
public class RecipientModel extends JsonParcelable {

    public static final Creator<RecipientModel> CREATOR = creator(RecipientModel.class);

    public String name;
    public String value;
    /** How many students it reaches. */
    public int count;
}

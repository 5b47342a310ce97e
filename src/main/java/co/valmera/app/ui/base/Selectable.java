package co.valmera.app.ui.base;

import android.os.Parcelable;

/** An item a picker lists: its id and the name shown for it; it goes back to the caller in an intent. */
public interface Selectable extends Parcelable {

    int getItemId();

    String getItemName();
}

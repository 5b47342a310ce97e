package co.valmera.app.ui.common.selection.listeners;

/** Told that the user has made (or confirmed) a selection; the listener reads it from its source. */
public interface SelectionListener {
    void onSelected();
}

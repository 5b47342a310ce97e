package co.valmera.app.ui.common.dialogs.listeners;

/** The buttons of AddOptionDialog, with the text typed. */
public interface AddOptionListener {
    void onPositiveClick(String value);

    void onNegativeClick(String value);
}

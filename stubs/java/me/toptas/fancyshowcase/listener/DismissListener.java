// Stand-in for the FancyShowCaseView SDK, which is not served: only the members the app calls.
package me.toptas.fancyshowcase.listener;

/** Told when a showcase is hidden, or skipped because its "show once" id was shown before. */
public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}

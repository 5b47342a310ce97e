// Stand-in for the FancyShowCaseView SDK, which is not served: only the members the app calls.
package me.toptas.fancyshowcase;

import java.util.ArrayDeque;
import java.util.Deque;

/** Shows showcases one after another: the next one when the current one is hidden or skipped. */
public class FancyShowCaseQueue {
    private final Deque<FancyShowCaseView> pending = new ArrayDeque<>();
    private FancyShowCaseView current;

    public FancyShowCaseQueue() {
    }

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        pending.addLast(view);
        return this;
    }

    /** Shows the next queued showcase, if any. */
    public void show() {
        current = pending.pollFirst();
        if (current != null) {
            current.onFinished = this::show;
            current.show();
        }
    }

    /** Drops the queued showcases, and hides the one showing when hideCurrent is true. */
    public void cancel(boolean hideCurrent) {
        pending.clear();
        FancyShowCaseView showing = current;
        current = null;
        if (showing != null) {
            showing.onFinished = null;
            if (hideCurrent) {
                showing.hide();
            }
        }
    }

    /** The showcase showing now, or null. */
    public FancyShowCaseView getCurrent() {
        return current;
    }
}

// Stand-in for the FancyShowCaseView SDK, which is not served: only the members the app calls.
package me.toptas.fancyshowcase.listener;

import android.view.View;

/** Told about the custom layout once it is inflated, so the app can fill it in. */
public interface OnViewInflateListener {
    void onViewInflated(View view);
}

// Stand-in for the FancyShowCaseView SDK, which is not served: only the members the app calls.
package me.toptas.fancyshowcase;

/** The shape around the focused view (the stand-in draws no cut-out; the value is only kept). */
public enum FocusShape {
    ROUNDED_RECTANGLE
}

// Stand-in for the Balloon (skydoves) SDK, which is not served: only the members the app calls.
package com.skydoves.balloon;

/** What the arrow position is measured against (kept only). */
public enum ArrowPositionRules {
    ALIGN_ANCHOR
}

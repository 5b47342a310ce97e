// Stand-in for the Balloon (skydoves) SDK, which is not served: only the members the app calls.
package com.skydoves.balloon;

/** Which side of the balloon the arrow is on (the stand-in draws no arrow; the value is kept). */
public enum ArrowOrientation {
    TOP
}

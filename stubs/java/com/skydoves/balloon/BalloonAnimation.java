// Stand-in for the Balloon (skydoves) SDK, which is not served: only the members the app calls.
package com.skydoves.balloon;

/** How the balloon appears and goes. */
public enum BalloonAnimation {
    FADE
}

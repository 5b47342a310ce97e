// Stand-in for the vanniktech Emoji SDK, which is not served: only the members the app calls.
package com.vanniktech.emoji;

/** A set of emoji images to install; the app only hands one to {@link EmojiManager#install}. */
public interface EmojiProvider {
}

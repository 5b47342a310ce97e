// Stand-in for the vanniktech Emoji SDK, which is not served: only the members the app calls.
package com.vanniktech.emoji.google;

import com.vanniktech.emoji.EmojiProvider;

/** The Google emoji set. The stand-in carries no images: text keeps the system's emoji. */
public class GoogleEmojiProvider implements EmojiProvider {
    public GoogleEmojiProvider() {
    }
}

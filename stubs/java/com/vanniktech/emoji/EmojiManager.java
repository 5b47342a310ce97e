// Stand-in for the vanniktech Emoji SDK, which is not served: only the members the app calls.
package com.vanniktech.emoji;

/** Remembers which emoji provider is installed. */
public final class EmojiManager {
    static volatile EmojiProvider provider;

    private EmojiManager() {
    }

    public static void install(EmojiProvider emojiProvider) {
        if (emojiProvider == null) {
            throw new IllegalArgumentException("emojiProvider == null");
        }
        provider = emojiProvider;
    }

    /** Uninstalls the provider, if any. */
    public static void destroy() {
        provider = null;
    }
}

/*
 * Forwards chat-screen picture loads to ImageLoader, with the name's initials as placeholder.
 */
package co.valmera.app.utils

import android.widget.ImageView


/** Pictures of the chat screens, through ImageLoader. */
object ImageUtils {

    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, name: String?) = ImageLoader.load(imageView, url, name)

    /**
     * A path without "://" that names an existing file loads from disk.
     */
    @JvmStatic
    fun loadProfileImage(imageView: ImageView?, url: String?, name: String?) = ImageLoader.loadProfileImage(imageView, url, name)
}

package co.valmera.app.utils

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import java.io.File

/** Loads the image at the URL into this view with Glide; a blank URL clears it. */
fun ImageView.loadImage(url: String?) {
    if (url.isNullOrBlank()) {
        setImageDrawable(null)
        return
    }
    try {
        Glide.with(this).load(url).into(this)
    } catch (e: IllegalArgumentException) {
        Logger.d("ImageView.loadImage", "Load skipped: ${e.message}")
    }
}

/** Loads the image at the URL with a spinning progress circle while it loads; the error drawable shows on failure or for no URL. */
fun ImageView.setImageUrlWithProgress(url: String?, error: Drawable?) {
    if (url.isNullOrBlank()) {
        setImageDrawable(error)
        return
    }
    val progress = CircularProgressDrawable(context).apply {
        strokeWidth = ImageLoader.dpToPx(2f, context)
        centerRadius = ImageLoader.dpToPx(10f, context)
        start()
    }
    try {
        Glide.with(this).load(url).placeholder(progress).error(error).into(this)
    } catch (e: IllegalArgumentException) {
        progress.stop()
        Logger.d("ImageView.setImageUrlWithProgress", "Load skipped: ${e.message}")
    }
}

/** Sets the background colour from a colour string ("#RRGGBB"), or from the default string when it is not one. */
fun View.applyBackgroundColor(color: String?, defaultColor: String) {
    ImageLoader.setBackgroundColor(this, color, defaultColor)
}

/** True for a file an attachment upload accepts: between 1 KB and 40 MB. */
fun File.isValidFile(): Boolean = ErrorLogger.isFileSizeValid(this)

package co.valmera.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * The app's image loading, a thin wrapper over Glide: remote and local images into views (with a
 * placeholder, or the person's initials for profile pictures), and the colour helpers that go
 * with them (text, backgrounds and drawables coloured from "#RRGGBB" strings).
 */
object ImageLoader {

    private const val TAG = "ImageLoader"

    // ---- images ----

    /** A profile picture; while it loads, or when there is none, the name's initials are shown. */
    @JvmStatic
    fun load(imageView: ImageView?, url: String?, name: String?) {
        loadWithInitials(imageView, url, name)
    }

    /** An image with a placeholder drawable shown while loading and on failure. */
    @JvmStatic
    fun load(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int) {
        loadImage(imageView, url, placeholder)
    }

    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int) {
        imageView ?: return
        if (url.isNullOrBlank()) {
            imageView.setImageResource(placeholder)
            return
        }
        safely(imageView) { Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView) }
    }

    /** A profile picture from a URL or a local file path, with the name's initials as placeholder. */
    @JvmStatic
    fun loadProfileImage(imageView: ImageView?, path: String?, name: String?) {
        imageView ?: return
        val file = path?.takeIf { it.isNotBlank() && !it.contains("://") }?.let { File(it) }
        if (file != null && file.exists()) {
            val initials = InitialsDrawable(name)
            safely(imageView) { Glide.with(imageView).load(file).placeholder(initials).error(initials).into(imageView) }
        } else {
            loadWithInitials(imageView, path, name)
        }
    }

    @JvmStatic
    fun loadImageWithInitials(imageView: ImageView?, url: String?, name: String?) {
        loadWithInitials(imageView, url, name)
    }

    /** An image file from local storage; a missing file clears the view. */
    @JvmStatic
    fun loadFile(imageView: ImageView?, path: String?) {
        imageView ?: return
        val file = path?.takeIf { it.isNotBlank() }?.let { File(it) }
        if (file == null || !file.exists()) {
            imageView.setImageDrawable(null)
            return
        }
        safely(imageView) { Glide.with(imageView).load(file).into(imageView) }
    }

    /** A small icon from a URL; the fallback is shown while loading, on failure and for no URL. */
    @JvmStatic
    fun loadIcon(imageView: ImageView?, url: String?, fallback: Drawable?) {
        imageView ?: return
        if (url.isNullOrBlank()) {
            imageView.setImageDrawable(fallback)
            return
        }
        safely(imageView) { Glide.with(imageView).load(url).placeholder(fallback).error(fallback).into(imageView) }
    }

    /** A remote image set as a view's background; the background is left as it is until it arrives. */
    @JvmStatic
    fun loadBackground(view: View?, url: String?) {
        view ?: return
        if (url.isNullOrBlank()) return
        safely(view) {
            Glide.with(view).load(url).into(object : CustomViewTarget<View, Drawable>(view) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    getView().background = resource
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Logger.d(TAG, "Background not loaded: $url")
                }

                override fun onResourceCleared(placeholder: Drawable?) {}
            })
        }
    }

    private fun loadWithInitials(imageView: ImageView?, url: String?, name: String?) {
        imageView ?: return
        val initials = InitialsDrawable(name)
        if (url.isNullOrBlank()) {
            imageView.setImageDrawable(initials)
            return
        }
        safely(imageView) { Glide.with(imageView).load(url).placeholder(initials).error(initials).into(imageView) }
    }

    /** Glide refuses loads for a destroyed activity; such a load is skipped and logged. */
    private inline fun safely(view: View, load: () -> Unit) {
        try {
            load()
        } catch (e: IllegalArgumentException) {
            Logger.d(TAG, "Load skipped for ${view.javaClass.simpleName}: ${e.message}")
        }
    }

    // ---- colours ----

    /** "#RRGGBB", "#AARRGGBB" or the same without "#" as a colour; null for anything else. */
    @JvmStatic
    fun parseColor(color: String?): Int? {
        val text = color?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            Color.parseColor(if (text.startsWith("#")) text else "#$text")
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** The text colour from a colour string, or the default colour when the string is not one. */
    @JvmStatic
    fun setTextColor(textView: TextView?, color: String?, @ColorInt defaultColor: Int) {
        textView?.setTextColor(parseColor(color) ?: defaultColor)
    }

    @JvmStatic
    fun setTextColorOrDefault(textView: TextView?, color: String?, defaultColor: String) {
        val resolved = parseColor(color) ?: parseColor(defaultColor) ?: return
        textView?.setTextColor(resolved)
    }

    /** The text colour and the hint colour from colour strings; a string that is not a colour changes nothing. */
    @JvmStatic
    fun setTextColors(textView: TextView?, textColor: String?, hintColor: String?) {
        textView ?: return
        parseColor(textColor)?.let { textView.setTextColor(it) }
        parseColor(hintColor)?.let { textView.setHintTextColor(it) }
    }

    @JvmStatic
    fun setBackgroundColor(view: View?, color: String?, defaultColor: String) {
        val resolved = parseColor(color) ?: parseColor(defaultColor) ?: return
        view?.setBackgroundColor(resolved)
    }

    /** Tints a copy of the drawable with the colour string (or the default) and makes it the view's background. */
    @JvmStatic
    fun setDrawableBackground(drawable: Drawable?, view: View?, color: String?, @ColorInt defaultColor: Int) {
        if (drawable == null || view == null) return
        val tinted = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(tinted, parseColor(color) ?: defaultColor)
        view.background = tinted
    }

    /** Tints the drawable itself (for example a view's current background) with the colour. */
    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, @ColorInt color: Int) {
        drawable ?: return
        DrawableCompat.setTint(drawable.mutate(), color)
    }

    /** A circle in a colour chosen from the name, with the name's initials ("Asha Tutor" gives "AT") in white. */
    class InitialsDrawable(name: String?) : Drawable() {

        private val initials: String = initialsOf(name)
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorFor(name) }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val size = min(bounds.width(), bounds.height()).toFloat()
            if (size <= 0f) return
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2f, circlePaint)
            textPaint.textSize = size * 0.4f
            val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initials, bounds.exactCenterX(), baseline, textPaint)
        }

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        companion object {
            private val PALETTE = intArrayOf(
                0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(), 0xFF8E24AA.toInt(),
                0xFFFB8C00.toInt(), 0xFF00897B.toInt(), 0xFF3949AB.toInt(), 0xFF6D4C41.toInt()
            )

            /** The first letters of the first and last words, upper-cased; "?" for no name. */
            fun initialsOf(name: String?): String {
                val words = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (words.isEmpty()) return "?"
                val first = words.first().first()
                val last = if (words.size > 1) words.last().first().toString() else ""
                return "$first$last".uppercase(Locale.getDefault())
            }

            fun colorFor(name: String?): Int = PALETTE[abs(name.orEmpty().trim().lowercase().hashCode() % PALETTE.size)]
        }
    }
}

/*
 * A TextView extension turns a credits-exhausted message into styled text and shows or hides the
 * view. It keeps no state and colours only the first match of the highlight.
 */
package co.valmera.app.ui.live.credits

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage

/** Shows the credits warning, its highlighted words in the message's colour; an empty one hides the view. */
fun TextView.updateMessageText(message: CreditsExhaustedMessage, context: Context) {
    val text = message.text
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
        return
    }
    val spannable = SpannableString(text)
    val highlight = message.highlight
    // indexOf finds only the first occurrence, and a highlight that is missing from the text gives
    // -1, so the text shows uncoloured.
    val start = if (highlight.isNullOrEmpty()) -1 else text.indexOf(highlight)
    if (start >= 0) {
        // A colour string that parseColor rejects falls back to red instead of throwing.
        val color = try { Color.parseColor(message.color ?: "#D32F2F") } catch (e: IllegalArgumentException) { Color.RED }
        spannable.setSpan(ForegroundColorSpan(color), start, start + highlight!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = spannable
    visibility = View.VISIBLE
}

package co.valmera.app.data.model.leaderboard

import android.graphics.Bitmap

/** An image and its message, shared to WhatsApp. */
class WhatsAppSharingContent(val bitmap: Bitmap, val message: String?)

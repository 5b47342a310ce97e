/*
 * Builds a bottom sheet from AppSharingData and, on the share button, sends the message and a link
 * through the system chooser. The backend's texts come first, and the app's string resources fill
 * any gaps. With no shareUrl, the link is this package's store page. After starting the chooser,
 * the dialog logs an analytics event, tells a listening host and closes.
 */
package co.valmera.app.ui.common.appSharability.bottomsheet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.common.appSharability.AppSharingListener
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Offers to share the app's link with a message; a host that is an AppSharingListener is told of a share. */
class AppSharingDialog(
    context: Context,
    private val data: AppSharingData,
    private val host: Activity?
) : BottomSheetDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bottom_sheet_app_sharing)
        findViewById<TextView>(R.id.tv_app_sharing_title)?.text =
            data.title ?: data.name ?: context.getString(R.string.shell_app_sharing_title)
        findViewById<TextView>(R.id.tv_app_sharing_message)?.text = shareMessage()
        findViewById<Button>(R.id.btn_app_sharing_share)?.setOnClickListener { share() }
    }

    /**
     * Both the sheet's text and the shared text use this, so what the user reads matches what is
     * sent.
     */
    private fun shareMessage(): String =
        data.shareMessage ?: context.getString(R.string.shell_app_sharing_message, context.getString(R.string.app_name))

    private fun share() {
        // Example: with no shareUrl and package a.b, the link is the store URL ending in id=a.b.
        val link = data.shareUrl ?: STORE_LINK + context.packageName
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, shareMessage() + "\n" + link)
        val chooser = Intent.createChooser(send, context.getString(R.string.shell_app_sharing_share))
        // With no host the chooser starts from a plain context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for an activity started outside an activity.
        if (host != null) host.startActivity(chooser) else context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        AnalyticsTracker.track(
            "app_sharing_share_click",
            mapOf("feature_name" to data.name, "source" to data.source),
            context
        )
        (host as? AppSharingListener)?.onActionPerformed()
        // The host hears of a share before the dismiss, and only if it implements
        // AppSharingListener. Closing the sheet without sharing calls no listener here.
        dismiss()
    }

    companion object {
        private const val STORE_LINK = "https://play.google.com/store/apps/details?id="

        /**
         * Both factories only build the dialog, so the caller still has to call show.
         */
        fun create(context: Context, data: AppSharingData, host: Activity?): AppSharingDialog =
            AppSharingDialog(context, data, host)

        /** The student home's name for create. */
        fun newInstance(context: Context, data: AppSharingData, host: Activity?): AppSharingDialog =
            create(context, data, host)
    }
}

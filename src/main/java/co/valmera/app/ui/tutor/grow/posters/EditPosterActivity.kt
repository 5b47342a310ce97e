package co.valmera.app.ui.tutor.grow.posters

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.base.BaseActivity

import com.bumptech.glide.Glide
import com.github.siyamed.shapeimageview.CircularImageView

import co.valmera.app.events.model.PosterShareEvent
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.grow.posters.viewmodel.GrowPosterViewModel
import co.valmera.app.ui.tutor.grow.sheets.DownloadAndShareBottomSheet
import co.valmera.app.ui.tutor.grow.sheets.EditPosterBottomSheet
import co.valmera.app.utils.AudioFileHelper
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.ShareHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class EditPosterActivity :
    BaseActivity(),
    EditPosterBottomSheet.Listener,
    DownloadAndShareBottomSheet.Listener {

    val viewCache = mutableMapOf<Int, View>()
    var posterItem: PosterItemModel? = null
    lateinit var viewModel: GrowPosterViewModel
    var orgName: String = ""
    var phoneNumber: String = ""
    val sectionFlags = SectionFlags()

    class SectionFlags {
        var headingHidden: Boolean = false
        var title1Hidden: Boolean = false
        var title2Hidden: Boolean = false
        var title3Hidden: Boolean = false
        var tip1Hidden: Boolean = false
        var tip2Hidden: Boolean = false
        var tip3Hidden: Boolean = false
        var tip4Hidden: Boolean = false
        var orgNameHidden: Boolean = false
        var whatsappHidden: Boolean = false
    }

    companion object {
        fun newIntent(context: Context, posterItem: PosterItemModel): Intent {
            return Intent(context, EditPosterActivity::class.java).apply {
                putExtra("PARAM_POSTER_ITEM", posterItem)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_poster)

        setSupportActionBar(findViewById<Toolbar>(co.valmera.app.R.id.toolbar))

        viewModel = ViewModelProvider(this, viewModelFactory).get(GrowPosterViewModel::class.java)
        initData()
        setClickListeners()
        bindPoster(posterItem, getString(R.string.app_name), getFormattedPhone())
    }

    override fun isPremiumUser(): Boolean {
        return ViewUtils.isPremiumFlag(viewModel.user().premium)
    }

    fun showShareSheet() {
        DownloadAndShareBottomSheet.newInstance().apply {
            show("DownloadAndShareBottomSheet", this@EditPosterActivity)
        }
        (applicationContext as ValmeraApplication).getRxPosterEventBus()
            .send(PosterShareEvent())
    }

    fun loadBackground(url: String) {
        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                ) {
                    val drawable: Drawable = BitmapDrawable(resources, resource)
                    findViewByIdCached<CardView>(R.id.cv_poster)!!.background = drawable
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    fun bindText(text: String?, textView: TextView) {
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

    fun bindLayoutVisibility(text: String?, layout: LinearLayout) {
        if (text.isNullOrEmpty()) {
            layout.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
        }
    }

    fun loadOrgLogo(url: String?, imageView: CircularImageView) {
        if (url.isNullOrEmpty()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageLoader.loadImage(imageView, url)
        }
    }

    fun setClickListeners() {
        findViewByIdCached<LinearLayout>(R.id.ll_edit)!!.setOnClickListener {
            posterItem?.apply { if (id != null && type != null) trackEvent("grow_poster_edit_click") }
            EditPosterBottomSheet.newInstance(posterItem!!, orgName, phoneNumber, sectionFlags).apply {
                setListener(this@EditPosterActivity)
                show("EditPosterBottomSheet", this@EditPosterActivity)
            }
        }
        findViewByIdCached<LinearLayout>(R.id.ll_share_whatsapp)!!.setOnClickListener {
            posterItem?.apply { if (id != null) trackEvent("grow_poster_share_click") }
            savePosterImage()
            showShareSheet()
            posterItem?.id?.let { viewModel.markShared(it) }
        }
    }

    fun initData() {
        if (intent.hasExtra("PARAM_POSTER_ITEM")) {
            posterItem = intent.getParcelableExtra("PARAM_POSTER_ITEM")
            trackEvent("grow_poster_click")
        }
        orgName = getString(R.string.app_name)
        phoneNumber = getFormattedPhone()
    }

    // Drops a leading country code from 12-digit or "+"-prefixed 13-character numbers
    fun stripCountryCode(phone: String): String {
        return when {
            phone.length == 12 -> phone.substring(2, phone.length)
            phone.length == 13 && phone.startsWith("+") -> phone.substring(3, phone.length)
            else -> phone
        }
    }

    fun getFormattedPhone(): String {
        return stripCountryCode(userPhone)
    }

    fun getPosterBitmap(): Bitmap {
        val rootView: FrameLayout? = findViewByIdCached<CardView>(R.id.cv_poster)
        rootView?.isDrawingCacheEnabled = true
        rootView?.buildDrawingCache()
        val bitmap = rootView?.drawingCache
        val byteStream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)
        return bitmap
    }

    override fun onDownloadClicked() {
        trackEvent("grow_poster_download_click")
        trackShareMedium("Download")
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showToast(getString(R.string.downloading))
            try {
                AudioFileHelper.saveImage(getPosterBitmap(), this, "poster")
                showToast(getString(R.string.download_completed))
            } catch (e: IOException) {
                e.printStackTrace()
                showToast(getString(R.string.download_failed))
            }
        } else {
            val permRequest = viewModel.permissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            askPermissions(345, *permRequest)
        }
    }

    override fun shareToWhatsApp() {
        trackShareMedium("WhatsApp")
        val dir = File(cacheDir, ".")
        val path = File(dir, "image.png")
        val contentUri = FileProvider.getUriForFile(
            this,
            resources.getString(R.string.valmera_provider_authority),
            path
        )
        // "***" is replaced with the app name and "$$$" with the org's app link
        var pictureMsg = resources.getString(R.string.share_poster_message)
        pictureMsg = pictureMsg.replace("***", getString(R.string.app_name))
        pictureMsg = pictureMsg.replace(
            "\$\$\$",
            "http://${getString(R.string.deeplink_base_url_org)}/app/home/app/home?orgCode=${OrgConfig.getOrgCode()}"
        )
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(contentUri, contentResolver.getType(contentUri))
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TEXT, pictureMsg)
            setPackage("com.whatsapp")
        }
        try {
            startActivity(shareIntent)
        } catch (ex: ActivityNotFoundException) {
            val helper: ShareHelper = ShareHelper.instance()
            helper.shareText(pictureMsg, this)
        }
    }

    override fun shareMore() {
        trackShareMedium("More")
        val dir = File(cacheDir, ".")
        val file = File(dir, "image.png")
        val contentUri = FileProvider.getUriForFile(
            this,
            resources.getString(R.string.valmera_provider_authority),
            file
        )
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(contentUri, contentResolver.getType(contentUri))
            putExtra(Intent.EXTRA_STREAM, contentUri)
            var message = resources.getString(R.string.share_poster_message)
            message = message.replace("***", getString(R.string.app_name))
            message = message.replace("\$\$\$", "http://${getString(R.string.deeplink_base_url_org)}/app/home/app/home?orgCode=${OrgConfig.getOrgCode()}")
            putExtra(Intent.EXTRA_TEXT, message)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)))
    }

    override fun shareToFacebook() {
        trackShareMedium("Facebook")
        val dir = File(cacheDir, ".")
        val path = File(dir, "image.png")
        val contentUri = FileProvider.getUriForFile(
            this,
            resources.getString(R.string.valmera_provider_authority),
            path
        )
        var pictureMsg = resources.getString(R.string.share_poster_message)
        pictureMsg = pictureMsg.replace("***", getString(R.string.app_name))
        pictureMsg = pictureMsg.replace(
            "\$\$\$",
            "http://${getString(R.string.deeplink_base_url_org)}/app/home/app/home?orgCode=${OrgConfig.getOrgCode()}"
        )
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(contentUri, contentResolver.getType(contentUri))
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TEXT, pictureMsg)
            setPackage("com.facebook.katana")
        }
        try {
            startActivity(shareIntent)
        } catch (ex: ActivityNotFoundException) {
            showToast(getString(R.string.facebook_not_installed))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPosterSaved(posterItemModel: PosterItemModel, orgName: String, phone: String) {
        trackEvent("grow_poster_edit_save_click")
        this.orgName = orgName
        this.phoneNumber = phone
        bindPoster(posterItemModel, orgName, phone)
    }

    fun bindPoster(posterItem: PosterItemModel?, orgName: String, phone: String) {
        if (posterItem != null) {
            when (posterItem.type) {
                "TEMP_WITH_LOGO" -> {
                    findViewByIdCached<View>(R.id.poster_with_logo)?.visibility = View.VISIBLE
                    findViewByIdCached<View>(R.id.poster_without_logo)?.visibility = View.GONE
                    findViewByIdCached<View>(R.id.poster_with_tips)?.visibility = View.GONE
                    
                    updateSectionFlags(posterItem)
                    
                    bindText(posterItem.heading, findViewByIdCached(R.id.tv_heading_with_logo)!!)
                    bindText(posterItem.title1, findViewByIdCached(R.id.tv_title1_with_logo)!!)
                    bindText(posterItem.title2, findViewByIdCached(R.id.tv_title2_with_logo)!!)
                    bindText(orgName, findViewByIdCached(R.id.tv_orgName_with_logo)!!)
                    bindText(phone, findViewByIdCached(R.id.tv_whatsapp_with_logo)!!)
                    loadOrgLogo(posterItem.app_icon, findViewByIdCached<CircularImageView>(R.id.org_logo)!!)
                    loadBackground(posterItem.bgImage!!)
                }
                "TEMP_WITHOUT_LOGO" -> {
                    findViewByIdCached<View>(R.id.poster_without_logo)?.visibility = View.VISIBLE
                    findViewByIdCached<View>(R.id.poster_with_logo)?.visibility = View.GONE
                    findViewByIdCached<View>(R.id.poster_with_tips)?.visibility = View.GONE
                    
                    updateSectionFlags(posterItem)
                    
                    bindText(posterItem.heading, findViewByIdCached(R.id.tv_heading_without_logo)!!)
                    bindText(posterItem.title1, findViewByIdCached(R.id.tv_title1_without_logo)!!)
                    bindText(posterItem.title2, findViewByIdCached(R.id.tv_title2_without_logo)!!)
                    bindText(orgName, findViewByIdCached(R.id.tv_orgName_without_logo)!!)
                    bindText(phone, findViewByIdCached(R.id.tv_whatsapp_without_logo)!!)
                    bindLayoutVisibility(phone, findViewByIdCached(R.id.ll_whatsapp_without_logo)!!)
                    loadBackground(posterItem.bgImage!!)
                }
                else -> {
                    findViewByIdCached<View>(R.id.poster_with_tips)?.visibility = View.VISIBLE
                    findViewByIdCached<View>(R.id.poster_without_logo)?.visibility = View.GONE
                    findViewByIdCached<View>(R.id.poster_with_logo)?.visibility = View.GONE
                    
                    updateSectionFlags(posterItem)
                    
                    bindText(posterItem.heading, findViewByIdCached(R.id.tv_heading_with_tips)!!)
                    bindText(posterItem.tip_1, findViewByIdCached(R.id.tv_tip1)!!)
                    bindText(posterItem.tip_2, findViewByIdCached(R.id.tv_tip2)!!)
                    bindText(posterItem.tip_3, findViewByIdCached(R.id.tv_tip3)!!)
                    bindText(posterItem.tip_4, findViewByIdCached(R.id.tv_tip4)!!)
                    bindText(orgName, findViewByIdCached(R.id.tv_orgName)!!)
                    bindText(phone, findViewByIdCached(R.id.tv_whatsapp)!!)
                    bindLayoutVisibility(phone, findViewByIdCached(R.id.ll_whatsapp)!!)
                    loadBackground(posterItem.bgImage!!)
                }
            }
        }
    }

    fun updateSectionFlags(posterItem: PosterItemModel) {
        if (ViewUtils.isEmptyText(posterItem.heading?.trim())) sectionFlags.headingHidden = true
        if (ViewUtils.isEmptyText(posterItem.title1?.trim())) sectionFlags.title1Hidden = true
        if (ViewUtils.isEmptyText(posterItem.title2?.trim())) sectionFlags.title2Hidden = true
        if (ViewUtils.isEmptyText(posterItem.title3?.trim())) sectionFlags.title3Hidden = true
        if (ViewUtils.isEmptyText(posterItem.tip_1?.trim())) sectionFlags.tip1Hidden = true
        if (ViewUtils.isEmptyText(posterItem.tip_2?.trim())) sectionFlags.tip2Hidden = true
        if (ViewUtils.isEmptyText(posterItem.tip_3?.trim())) sectionFlags.tip3Hidden = true
        if (ViewUtils.isEmptyText(posterItem.tip_4?.trim())) sectionFlags.tip4Hidden = true
        sectionFlags.whatsappHidden = true
        sectionFlags.orgNameHidden = true
    }

    fun savePosterImage() {
        try {
            val cachePath = File(cacheDir, ".")
            cachePath.mkdirs()
            val stream = FileOutputStream("$cachePath/image.png")
            getPosterBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun trackEvent(eventName: String) {
        try {
            val properties = HashMap<String, Any>()
            posterItem?.id?.let { properties["poster_id"] = it }
            posterItem?.type?.let { properties["poster_type"] = it }
            if (viewModel.isTutor) properties["tutor_id"] = viewModel.user().id
            properties["screen_name"] = "screen_marketing_collateral"
            AnalyticsTracker.trackEvent(eventName, properties, this)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    fun trackShareMedium(shareMedium: String) {
        try {
            val properties = HashMap<String, Any>()
            posterItem?.id?.let { properties["poster_id"] = it }
            posterItem?.type?.let { properties["poster_type"] = it }
            properties["screen_name"] = "screen_marketing_collateral"
            properties["share_medium"] = shareMedium
            if (viewModel.isTutor) properties["tutor_id"] = viewModel.user().id
            AnalyticsTracker.trackEvent("grow_poster_share_medium_click", properties, this)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }


    fun <T : View?> findViewByIdCached(id: Int): T? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) viewCache[id] = view
        }
        return view as T?
    }
}

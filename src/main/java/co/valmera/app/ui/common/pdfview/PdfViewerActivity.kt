/*
 * Displays a PDF as a vertical stack of page images. onCreate sets the title and description from
 * the extras, then takes a local file path first, otherwise a URL, otherwise shows the error.
 * fetch downloads the URL on a background thread into the cache and hands the file to render on
 * the UI thread. render turns each page into a bitmap at the screen's width and adds one ImageView
 * per page. Every failure ends in showError.
 */
package co.valmera.app.ui.common.pdfview

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Shows a PDF: a downloaded file (PARAM_DOC_FILE) or one fetched from PARAM_DOC_URL into the cache,
 * a page under the other, with its name (PARAM_DOC_NAME) and description (PARAM_DOC_DESCRIPTION).
 */
class PdfViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // When no name is passed, the title falls back to the generic document string.
        supportActionBar?.title = intent.getStringExtra("PARAM_DOC_NAME") ?: getString(R.string.document)
        findViewById<TextView>(R.id.tv_doc_description).apply {
            val description = intent.getStringExtra("PARAM_DOC_DESCRIPTION")
            text = description
            // A null or blank description hides the view so it takes no space.
            visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        val path = intent.getStringExtra("PARAM_DOC_FILE")
        val url = intent.getStringExtra("PARAM_DOC_URL")
        // When both a file path and a URL are given, the file path wins.
        when {
            path != null -> render(File(path))
            url != null -> fetch(url)
            else -> showError()
        }
    }

    private fun fetch(url: String) {
        showLoading()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // The name comes from the URL's hashCode, so fetching the same URL again overwrites
            // the same cache file.
            val file = File(cacheDir, "document_${url.hashCode()}.pdf")
            // Any exception while opening or copying the stream makes fetched false.
            val fetched = runCatching { URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }.isSuccess
            // The views are touched only on the UI thread.
            runOnUiThread {
                hideLoading()
                if (fetched) render(file) else showError()
            }
        }
        // shutdown still lets the task already queued run, and then the thread ends.
        executor.shutdown()
    }

    /** Pages drawn at the screen's width; a file that is missing or no PDF shows the error. */
    private fun render(file: File) {
        val pages = findViewById<LinearLayout>(R.id.ll_pages)
        // Clears earlier pages so that rendering again does not stack duplicates.
        pages.removeAllViews()
        // An exception while opening the file or rendering a page makes the result null, which
        // shows the error.
        val shown = runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    val width = resources.displayMetrics.widthPixels.coerceAtLeast(1)
                    for (index in 0 until renderer.pageCount) {
                        // The height keeps the page's aspect ratio at the screen width. For
                        // example, width 1080 and a 612×792 page give 1080*792/612 = 1397. The
                        // Long product and the minimum of 1 guard against overflow and against
                        // dividing by zero.
                        renderer.openPage(index).use { page ->
                            val height = (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            // A new ARGB bitmap is transparent, so it is painted white first to
                            // give the page a background.
                            bitmap.eraseColor(Color.WHITE)
                            // With no clip and no matrix, the whole page is scaled to fill the
                            // bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // adjustViewBounds lets the ImageView size itself to the bitmap's
                            // proportions.
                            pages.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                        }
                    }
                    // The page count only marks success: a PDF with zero pages shows no pages and
                    // no error.
                    renderer.pageCount
                }
            }
        }.getOrNull()
        if (shown == null) showError()
    }

    /**
     * The error view is made visible here and never hidden again.
     */
    private fun showError() {
        findViewById<TextView>(R.id.tv_doc_error).visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

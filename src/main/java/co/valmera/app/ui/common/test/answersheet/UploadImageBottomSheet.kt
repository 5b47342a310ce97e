/*
 * Offers two ways to add answer-sheet pages and hands the choice back through its Listener. The
 * caller builds the sheet with newInstance, which stores the page limit in the arguments, and then
 * calls setListener. The listener is held only in a field, not in the arguments, so a sheet the
 * system recreates has none until it is set again. Until a listener is set, a tap only closes the
 * sheet.
 */
package co.valmera.app.ui.common.test.answersheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Asks how to add answer-sheet pages: take a photo, or pick images from the device. */
class UploadImageBottomSheet : BottomSheetDialogFragment() {

    interface Listener {
        fun onCameraPermissionResult()
        fun onFilePickerPermissionResult()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_upload_image_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet built without newInstance has no arguments and shows a limit of 0.
        val max = arguments?.getInt(ARG_MAX_FILES) ?: 0
        view.findViewById<TextView>(R.id.tv_upload_limit).text = getString(R.string.max_x_files_can_be_added, max)
        view.findViewById<View>(R.id.tv_take_photo).setOnClickListener {
            // dismiss runs before the listener, so the sheet is already closing when the caller
            // reacts to the choice.
            dismiss()
            listener?.onCameraPermissionResult()
        }
        view.findViewById<View>(R.id.tv_pick_images).setOnClickListener {
            dismiss()
            listener?.onFilePickerPermissionResult()
        }
    }

    companion object {
        private const val ARG_MAX_FILES = "max_files"

        fun newInstance(maxFiles: Int) = UploadImageBottomSheet().apply {
            arguments = Bundle().apply { putInt(ARG_MAX_FILES, maxFiles) }
        }
    }
}

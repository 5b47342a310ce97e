/*
 * A Glide bitmap target that sets a loaded image as the icon of one bottom-menu item of
 * StudentHomeActivity. The item is found by id when the image arrives and is skipped if absent.
 */
package co.valmera.app.ui.student.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class MenuIconTarget(val activity: StudentHomeActivity, val menuItemId: Int) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val item = activity.binding.bottomView.menu.findItem(menuItemId)
        item?.icon = BitmapDrawable(activity.resources, resource)
    }
}

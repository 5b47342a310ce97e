package co.valmera.app.ui.student.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import i.c.a.a.a.q.k.f_2
import i.c.a.a.a.q.l.d_2

/**
 * Sets a loaded bitmap as a menu item's icon, looked up by id; if the item is gone, nothing
 * happens.
 */
class MenuIconTarget(val activity: StudentHomeActivity, val menuItemId: Int) : f_2<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: d_2<in Bitmap>?) {
        val item = activity.binding.bottomView.menu.findItem(menuItemId)
        item?.icon = BitmapDrawable(activity.resources, resource)
    }
}

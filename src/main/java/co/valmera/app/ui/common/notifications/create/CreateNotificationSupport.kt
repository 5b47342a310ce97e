package co.valmera.app.ui.common.notifications.create

/** Asks for the permissions; the answer comes back to onRequestPermissionsResult under the code. */
fun CreateNotificationsActivity.askPermissions(requestCode: Int, vararg permissions: String) =
    requestPermissionsWithCode(requestCode, *permissions)

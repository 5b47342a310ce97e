package co.valmera.app.utils

/** A request for runtime permissions a screen makes, handed back to it with the user's answer. */
open class PermissionEvent {

    /** Permissions asked for one use, told apart by requestCode. */
    class PermissionRequestUseCase(val requestCode: Int, val permissions: Array<String>) : PermissionEvent()
}

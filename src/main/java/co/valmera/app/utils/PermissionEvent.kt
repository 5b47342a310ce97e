package co.valmera.app.utils

/** A request for runtime permissions a screen makes, handed back to it with the user's answer. */
open class PermissionEvent {

    /** Whether the user granted all the permissions asked for; known once he has answered. */
    var isGranted: Boolean = false

    /** Permissions asked for one use, told apart by requestCode. */
    open class PermissionRequestUseCase(val requestCode: Int, val permissions: Array<String>) : PermissionEvent()

    /** For picking images (camera, storage). */
    class ImagePickerPermission(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)

    /** For picking documents (camera, storage). */
    class DocumentPickerPermission(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)

    /** For recording a voice note (microphone, storage). */
    class AudioRecordPermission(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)

    /** For saving a download (storage). */
    class StoragePermission(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)

    /** For taking a photo with the camera (camera, storage). */
    class CameraPermission(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)

    /** For what a web page asks (camera, microphone, storage). */
    class WebViewRequest(requestCode: Int, permissions: List<String>) : PermissionRequestUseCase(requestCode, permissions.toTypedArray())

    /** For a screen's own set of permissions (camera and microphone for a live class). */
    class Request(requestCode: Int, permissions: Array<String>) : PermissionRequestUseCase(requestCode, permissions)
}

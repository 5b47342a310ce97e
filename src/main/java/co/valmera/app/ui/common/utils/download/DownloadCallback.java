package co.valmera.app.ui.common.utils.download;

/**
 * Hears how a file's download ends. Its callers name the outcomes two ways (success/failed/error
 * for attachments, complete/error/interrupted for chat files); the first ones pass to the second.
 */
public interface DownloadCallback {
    default void onDownloadSuccess(String downloadFilePath) {
        onDownloadComplete(downloadFilePath);
    }

    default void onDownloadFailed(String errorMessage) {
        onDownloadError(errorMessage);
    }

    default void onError(String errorMessage) {
        onDownloadFailed(errorMessage);
    }

    default void onDownloadInterrupted(String path) {
        onDownloadError(path);
    }

    default void onDownloadError(String path) {
    }

    default void onDownloadComplete(String path) {
    }
}

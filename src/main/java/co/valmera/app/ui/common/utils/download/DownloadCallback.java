package co.valmera.app.ui.common.utils.download;

/** Hears how a file's download ends. */
public interface DownloadCallback {
    void onDownloadInterrupted(String path);

    void onDownloadError(String path);

    void onDownloadComplete(String path);
}

// Stand-in for the droidninja FilePicker SDK, which is not served: only the members the app calls.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import droidninja.filepicker.models.sort.SortingTypes;
import java.util.ArrayList;

/**
 * Opens the picker's screen ({@link FilePickerActivity}): photos under request code 233, documents
 * under 234, the codes the app's onActivityResult handles; the screen keeps the files selected and
 * the maximum count. The builder is immutable: each setter returns a changed copy, so the shared
 * {@link #instance} never changes.
 */
public final class FilePickerBuilder {
    /** Request code of {@link #pickPhoto}. */
    static final int REQUEST_CODE_PHOTO = 233;
    /** Request code of {@link #pickFile}. */
    static final int REQUEST_CODE_DOC = 234;

    /** An empty builder to start from (Kotlin callers: {@code FilePickerBuilder.instance}). */
    public static final FilePickerBuilder instance = new FilePickerBuilder();

    /** Java callers: {@code FilePickerBuilder.Companion.getInstance()}. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public FilePickerBuilder getInstance() {
            return new FilePickerBuilder();
        }
    }

    final int maxCount;
    final int activityTheme;
    final boolean cameraSupport;
    final boolean selectAll;
    final ArrayList<Uri> selectedFiles;
    final SortingTypes sortingType;

    private FilePickerBuilder() {
        this(Integer.MAX_VALUE, 0, true, false, new ArrayList<>(), SortingTypes.NONE);
    }

    private FilePickerBuilder(int maxCount, int activityTheme, boolean cameraSupport, boolean selectAll,
                              ArrayList<Uri> selectedFiles, SortingTypes sortingType) {
        this.maxCount = maxCount;
        this.activityTheme = activityTheme;
        this.cameraSupport = cameraSupport;
        this.selectAll = selectAll;
        this.selectedFiles = selectedFiles;
        this.sortingType = sortingType;
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        return new FilePickerBuilder(maxCount, activityTheme, cameraSupport, selectAll, selectedFiles, sortingType);
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        return new FilePickerBuilder(maxCount, theme, cameraSupport, selectAll, selectedFiles, sortingType);
    }

    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return new FilePickerBuilder(maxCount, activityTheme, enable, selectAll, selectedFiles, sortingType);
    }

    /** Whether the picker offers "select all" (the system picker has its own; kept only). */
    public FilePickerBuilder enableSelectAll(boolean enable) {
        return new FilePickerBuilder(maxCount, activityTheme, cameraSupport, enable, selectedFiles, sortingType);
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<Uri> files) {
        ArrayList<Uri> copy = files == null ? new ArrayList<>() : new ArrayList<>(files);
        return new FilePickerBuilder(maxCount, activityTheme, cameraSupport, selectAll, copy, sortingType);
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes type) {
        return new FilePickerBuilder(maxCount, activityTheme, cameraSupport, selectAll, selectedFiles, type);
    }

    /** Opens the picker for images under request code 233. */
    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(pickerIntent(activity, "image/*"), REQUEST_CODE_PHOTO);
    }

    /** Opens the picker for any document under request code 234. */
    public void pickFile(Activity activity) {
        activity.startActivityForResult(pickerIntent(activity, "*/*"), REQUEST_CODE_DOC);
    }

    private Intent pickerIntent(Activity activity, String type) {
        return new Intent(activity, FilePickerActivity.class).putExtra(FilePickerActivity.EXTRA_TYPE, type)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putParcelableArrayListExtra(FilePickerActivity.EXTRA_SELECTED, selectedFiles);
    }
}

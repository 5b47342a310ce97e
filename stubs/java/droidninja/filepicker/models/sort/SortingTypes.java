// Stand-in for the droidninja FilePicker SDK, which is not served: only the members the app calls.
package droidninja.filepicker.models.sort;

/** How documents would be sorted in the picker (the system picker sorts by itself). */
public enum SortingTypes {
    NAME,
    NONE
}

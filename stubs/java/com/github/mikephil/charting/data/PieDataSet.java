// Stand-in for the MPAndroidChart SDK, which is not served: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The slices of one pie, under a label. */
public class PieDataSet {
    private final List<PieEntry> entries;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
    }

    /** The slices, as the SDK's DataSet.getValues gives them. */
    public List<PieEntry> getValues() {
        return entries;
    }
}

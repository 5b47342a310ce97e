// Stand-in for the MPAndroidChart SDK, which is not served: only the members the app calls.
package com.github.mikephil.charting.data;

/** The data a pie chart shows. */
public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}

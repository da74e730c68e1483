// Stand-in for MPAndroidChart BarData: the x labels and the data sets of a bar chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<String> xVals;
    private final List<BarDataSet> dataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = new ArrayList<>(xVals);
        this.dataSets = new ArrayList<>(dataSets);
    }

    /** Sets the value text size of every data set, in dp. */
    public void setValueTextSize(float valueTextSize) {
        for (BarDataSet dataSet : dataSets) {
            dataSet.setValueTextSize(valueTextSize);
        }
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Starts from 0, so all-negative data gives 0 here, whereas MPAndroidChart returns the largest
     * entry value even when it is negative.
     */
    public float getYMax() {
        float max = 0f;
        for (BarDataSet dataSet : dataSets) {
            for (BarEntry entry : dataSet.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        return max;
    }
}

// Stand-in for MPAndroidChart BarDataSet: labelled bar entries with their bar spacing and value text size.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private float barSpacePercent = 15f;
    private float valueTextSize = 10f;
    private int color = 0xFF8CEAFF;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    /** Sets the gap between bars, in percent of the room for one bar. */
    public void setBarSpacePercent(float barSpacePercent) {
        this.barSpacePercent = barSpacePercent;
    }

    /** Sets the size of the value text above the bars, in dp. */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /**
     * Always the fixed default colour, as this stub has no colour setter; MPAndroidChart's
     * BarDataSet lets setColor change it.
     */
    public int getColor() {
        return color;
    }
}

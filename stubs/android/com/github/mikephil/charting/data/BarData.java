// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.BarData): the x labels and the data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<String> xVals = new ArrayList<>();
    private final List<BarDataSet> dataSets = new ArrayList<>();
    private boolean drawValues = true;

    public BarData() {
    }

    public BarData(String[] xVals, BarDataSet dataSet) {
        this.xVals.addAll(Arrays.asList(xVals));
        dataSets.add(dataSet);
    }

    /**
     * The library passes this flag to each data set; here only the chart reads it.
     */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}

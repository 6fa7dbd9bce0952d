// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.BarDataSet).
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> yVals;
    private final List<Integer> colors = new ArrayList<>();

    /**
     * The label is ignored here, where the library keeps it for the legend.
     */
    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        colors.add(Color.rgb(140, 234, 255));
    }

    /** Resolves the colour resource ids through the context. */
    public void setColors(int[] colors, Context context) {
        this.colors.clear();
        for (int color : colors) this.colors.add(ContextCompat.getColor(context, color));
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}

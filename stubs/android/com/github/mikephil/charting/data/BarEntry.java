// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.BarEntry).
package com.github.mikephil.charting.data;

/**
 * Unlike MPAndroidChart, where BarEntry extends Entry, this stub extends nothing.
 */
public class BarEntry {
    private final float val;
    private final int xIndex;

    public BarEntry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}

// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.YAxis): the stand-in chart draws no axis.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

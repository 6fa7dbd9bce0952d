// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.Legend): the stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.charts.HorizontalBarChart): a plain
// View that draws one horizontal bar per entry, labelled with its x value. It has no grid, axes,
// legend, touch or animation, so those setters change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Unlike the library chart, bars of several data sets share one row and overlap instead of
 * standing side by side in groups.
 */
public class HorizontalBarChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Draws at once: the stand-in does not animate. */
    public void animateY(int durationMillis) {
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        float pad = 4 * density;
        if (description != null) {
            paint.setColor(Color.BLACK);
            canvas.drawText(description, getWidth() - pad - paint.measureText(description), getHeight() - pad, paint);
        }
        if (data == null || data.getDataSets().isEmpty()) return;

        int rows = data.getXVals().size();
        float max = 0, labelWidth = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
                rows = Math.max(rows, e.getXIndex() + 1);
            }
        }
        for (String label : data.getXVals()) labelWidth = Math.max(labelWidth, paint.measureText(label));
        if (rows == 0) return;

        float rowHeight = (float) getHeight() / rows;
        float left = labelWidth + 2 * pad;
        float room = getWidth() - left - pad - (data.isDrawValuesEnabled() ? paint.measureText("00000.0") : 0);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getYVals().size(); i++) {
                BarEntry e = set.getYVals().get(i);
                float top = e.getXIndex() * rowHeight;
                // A negative value draws no bar here, where the library draws it to the left of
                // zero.
                float right = left + (max > 0 ? Math.max(0, e.getVal()) / max * room : 0);
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, top + rowHeight * 0.15f, right, top + rowHeight * 0.85f, paint);
                paint.setColor(Color.DKGRAY);
                float textY = top + rowHeight / 2 - (paint.ascent() + paint.descent()) / 2;
                if (e.getXIndex() < data.getXVals().size()) canvas.drawText(data.getXVals().get(e.getXIndex()), pad, textY, paint);
                // Prints the raw float text, not a value from the library's value formatter.
                if (data.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getVal()), right + pad, textY, paint);
            }
        }
    }
}

/*
 * Full-size overlay that centers an indeterminate progress spinner over either a white or a
 * translucent primary-tinted background, and is shown or hidden by toggling its visibility. An XML
 * attribute picks the starting background, and show(boolean) can switch it later.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import it.cnr.iit.smartmobility.R;

public class LoadingView extends FrameLayout {

    private ProgressBar mProgressBar;
    /**
     * The single-argument constructor never reads attributes, so a view built that way keeps false
     * and starts white.
     */
    private boolean transparent = false;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a;
        if (attrs == null) {
            a = context.getTheme().obtainStyledAttributes(0, R.styleable.LoadingView);
        } else {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0);
        }
        try {
            this.transparent = a.getBoolean(R.styleable.LoadingView_loadingTransparent, false);
        } finally {
            a.recycle();
        }
        // Must come after the attribute read, because the background color depends on transparent.
        this.createView(context);
    }

    public LoadingView(Context context) {
        super(context);
        this.createView(context);
    }

    private void createView(Context context) {
        this.setBackgroundColor(this.getResources().getColor(this.transparent ? R.color.primary_light_transparent : android.R.color.white));
        this.mProgressBar = new ProgressBar(context);
        // The gravity in the FrameLayout params centers the spinner inside the overlay.
        this.mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.mProgressBar.setIndeterminate(true);
        this.addView(this.mProgressBar);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the overlay takes no layout space while hidden.
        this.setVisibility(GONE);
    }

    public void show(boolean transparent) {
        // Does not update the transparent field. A later call to show() keeps whichever background
        // was set last.
        this.setBackgroundColor(this.getResources().getColor(transparent ? R.color.primary_light_transparent : android.R.color.white));
        this.setVisibility(VISIBLE);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }
}

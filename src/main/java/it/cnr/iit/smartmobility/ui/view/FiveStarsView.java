/*
 * Draws a horizontal row of five tinted star icons that shows an integer rating. Color, initial
 * count, icon size and tap-to-rate come from XML attributes, or from theme defaults when none are
 * given. Construction reads the attributes first and then builds the icons, because each icon's
 * size, tint, fill and click listener come from those fields. When rating is enabled, each star's
 * RatingListener sets the value to its position plus one, which refills the row.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.cnr.iit.smartmobility.R;

public class FiveStarsView extends LinearLayout {

    private static final int EMPTY = R.drawable.ic_star_border_black_18dp;
    private static final int FULL = R.drawable.ic_star_black_18dp;
    /**
     * Every loop uses stars.length, so the setters assume createView has already filled all five
     * slots.
     */
    private final ImageView[] stars = new ImageView[5];
    private int value;
    private int size;
    private boolean ratingEnabled;

    @ColorInt
    private int tint;

    public FiveStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.parseAttributes(context, attrs);
        this.createView(context);
    }

    public FiveStarsView(Context context) {
        super(context);
        this.parseAttributes(context, null);
        this.createView(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray a;

        if (attrs == null) {
            // Without an AttributeSet, values come from the theme and fall back to the defaults
            // passed to each getter below.
            a = context.getTheme().obtainStyledAttributes(0, R.styleable.FiveStarsView);
        } else {
            a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.FiveStarsView, 0, 0);
        }

        try {
            this.tint = a.getColor(R.styleable.FiveStarsView_starsColor, getResources().getColor(R.color.primary));
            this.value = a.getInt(R.styleable.FiveStarsView_starsCount, 0);
            // The dimension is floored to whole pixels, so 24.6 becomes an icon 24 pixels square.
            this.size = (int) Math.floor(a.getDimension(R.styleable.FiveStarsView_starsDimension, getResources().getDimension(R.dimen.icon_size_default)));
            this.ratingEnabled = a.getBoolean(R.styleable.FiveStarsView_starsRatingEnabled, false);
        } finally {
            // Runs in finally so the TypedArray is returned even if a getter throws.
            a.recycle();
        }
    }

    private void createView(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < this.stars.length; i++) {
            this.stars[i] = this.createIcon(context, i);
            this.addView(this.stars[i]);
        }
    }

    private ImageView createIcon(Context context, int position) {
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new LayoutParams(this.size, this.size));
        iv.setColorFilter(this.tint);
        // Positions are zero-based, so a value of 3 fills positions 0, 1 and 2 and leaves 3 and 4
        // empty.
        if (position < this.value)
            iv.setImageResource(FiveStarsView.FULL);
        else
            iv.setImageResource(FiveStarsView.EMPTY);
        if (this.ratingEnabled) {
            Log.d("__DEBUG__", "Adding listener to star " + position);
            iv.setOnClickListener(new RatingListener(this, position));
        }
        return iv;
    }

    public int getTint() {
        return this.tint;
    }

    public void setTint(int tint) {
        this.tint = tint;
        for (ImageView iv : this.stars)
            iv.setColorFilter(tint);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * No range check: 7 fills all five stars, and 0 or a negative value leaves all of them empty.
     * getValue still returns the number as given.
     */
    public void setValue(int value) {
        this.value = value;
        for (int i = 0; i < this.stars.length; i++) {
            if (i < value)
                this.stars[i].setImageResource(FiveStarsView.FULL);
            else
                this.stars[i].setImageResource(FiveStarsView.EMPTY);
        }
    }

    public void setValue(float value) {
        // Floored before use, so 3.9 shows three stars and -0.5 becomes -1, which shows none.
        this.setValue((int) Math.floor(value));
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
        for (ImageView iv : this.stars) {
            iv.setLayoutParams(new LayoutParams(size, size));
            // requestLayout makes the parent measure the icons again at the new size.
            iv.requestLayout();
        }
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    /**
     * Enabling installs fresh listeners that replace any earlier ones. Disabling clears them, so
     * taps no longer change the value.
     */
    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
        if (ratingEnabled) {
            for (int i = 0; i < this.stars.length; i++)
                this.stars[i].setOnClickListener(new RatingListener(this, i));
        } else {
            for (ImageView iv : this.stars)
                iv.setOnClickListener(null);
        }
    }

    class RatingListener implements View.OnClickListener {
        private FiveStarsView fiveStarsView;
        private int position;

        public RatingListener(FiveStarsView fiveStarsView, int position) {
            this.fiveStarsView = fiveStarsView;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Log.d("__DEBUG__", "Star " + this.position + " clicked");
            // Clicking the third star, at position 2, sets the value to 3 and fills the first
            // three stars.
            this.fiveStarsView.setValue(this.position + 1);
        }
    }
}

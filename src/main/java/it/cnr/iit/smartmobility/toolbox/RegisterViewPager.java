package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The registration pager. Its slides move only through the "next" button, after each slide has
 * checked its form, so swiping is ignored.
 */
public class RegisterViewPager extends ViewPager {

    public RegisterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}

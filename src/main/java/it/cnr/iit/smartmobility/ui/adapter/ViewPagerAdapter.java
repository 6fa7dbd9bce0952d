/*
 * Serves a caller-supplied set of views as ViewPager pages, each paired with a title at the same
 * index. instantiateItem attaches the stored view and returns it as the page key, so
 * isViewFromObject only has to compare the view with that key. addView adds a page and its title
 * together, keeping the indexes used by getCount and getPageTitle in step.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter<T extends View> extends PagerAdapter {

    private static final String TAG = "ViewPagerAdapter";

    private final List<String> titles = new ArrayList<>();
    private final List<T> views = new ArrayList<>();

    @Override
    public T instantiateItem(ViewGroup container, int position) {
        T view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "destroyItem: " + position);
        // The page key is cast to SwipeRefreshLayout before removal, so pages are expected to be
        // of that type.
        container.removeView((SwipeRefreshLayout) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view != null && object != null && view.equals(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addView(T view, String title) {
        views.add(view);
        titles.add(title);
    }
}

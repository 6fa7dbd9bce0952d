/*
 * Base class for list rows that display one typed item. The constructor makes the row its own
 * click listener and then calls bindToViews, so subclasses look up their child views before their
 * own field initializers and constructor bodies run. A click hands getViewItem() to the optional
 * OnItemSelectedListener. Subclasses fill the views in populate.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract  class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener{


    private OnItemSelectedListener<T> mOnItemSelectedListener;


    public BaseViewHolder(View root) {
        this(root, null);
    }

    public BaseViewHolder(View root, OnItemSelectedListener<T> mOnItemSelectedListener) {
        super(root);
        this.mOnItemSelectedListener = mOnItemSelectedListener;

        root.setOnClickListener(this);

        // Runs before the subclass is fully constructed, so implementations may rely only on the
        // root view passed in.
        bindToViews(root);
    }

    @Override
    public void onClick(View v) {
        // With the one-argument constructor the listener is null, and clicks are ignored.
        if(mOnItemSelectedListener != null)
            mOnItemSelectedListener.onItemSelected(getViewItem());
    }


    protected abstract void bindToViews(View root);

    public abstract void populate(T item);

    protected abstract T getViewItem();

    public interface OnItemSelectedListener<T> {
        /**
         * Called when an item in the {@link android.support.v7.widget.RecyclerView}
         * is selected.
         */
        void onItemSelected(T item);
    }
}

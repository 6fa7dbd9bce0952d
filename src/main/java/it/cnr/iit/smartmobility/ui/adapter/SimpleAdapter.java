/*
 * Generic RecyclerView adapter showing a list of T with one row layout and one view holder class
 * supplied by the caller. onCreateViewHolder inflates that layout and builds the holder by
 * reflection through a public constructor taking a View and an OnItemSelectedListener, handing it
 * the stored listener; onBindViewHolder passes each item to the holder's populate. The list is
 * kept by reference, each add and remove method edits it and announces the matching single-row
 * change, and clear and setData redraw everything.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter<VH extends BaseViewHolder<T>, T> extends RecyclerView.Adapter<VH> {
    private static final String TAG = "SimpleAdapter";
    public BaseViewHolder.OnItemSelectedListener mOnItemSelectedListener;
    private int mLayoutResourceId;
    private List<T> mData;
    private Class<VH> mViewHolderClass;

    /**
     * The list is used as given, not copied; the constructor without a list starts from a new
     * empty ArrayList.
     */
    public SimpleAdapter(@NonNull List<T> list, Class<VH> vhClass, @LayoutRes int layoutResourceId, BaseViewHolder.OnItemSelectedListener<T> listener) {
        mData = list;
        mViewHolderClass = vhClass;
        mLayoutResourceId = layoutResourceId;
        mOnItemSelectedListener = listener;
    }

    public SimpleAdapter(Class<VH> vhClass, @LayoutRes int layoutResourceId, BaseViewHolder.OnItemSelectedListener<T> listener) {
        this(new ArrayList<T>(), vhClass, layoutResourceId, listener);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(mLayoutResourceId, parent, false);
        VH vh = null;
        try {
            // The holder class must declare a public (View, OnItemSelectedListener) constructor;
            // any reflection failure below is only logged and leaves vh null, which is then
            // returned.
            vh = mViewHolderClass.getConstructor(View.class, BaseViewHolder.OnItemSelectedListener.class).newInstance(view, mOnItemSelectedListener);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Error instantiating " + mViewHolderClass.getSimpleName() + ". Provided ViewHolder class should have a public constructor: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Error instantiating " + mViewHolderClass.getSimpleName() + ". Provided ViewHolder class should have a public constructor matching BaseViewHolder signature: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Error instantiating " + mViewHolderClass.getSimpleName() + ": " + e.getMessage());
        } catch (InstantiationException e) {
            Log.d(TAG, "Error instantiating " + mViewHolderClass.getSimpleName() + ": " + e.getMessage());
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.populate(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void add(T item) {
        // Appending means inserting at the current size, e.g. index 4 for a list of four items.
        add(mData.size(), item);
    }

    public void add(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Presence is tested with equals, and true is returned only when the item was actually added.
     */
    public boolean addIfMissing(T item) {
        if (!mData.contains(item)) {
            add(item);
            return true;
        }
        return false;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public List<T> getData() {
        // This is the live list, so changes made through it skip the change notifications.
        return mData;
    }

    public @LayoutRes int getLayoutResource() {
        return mLayoutResourceId;
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BaseViewHolder.OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(T item) {
        // The index is looked up first because notifyItemRemoved needs the position the item held
        // before removal; an absent item is only logged.
        int index = mData.indexOf(item);
        if (index >= 0) {
            // Removing by object drops the first equal element, which is the one found at index.
            mData.remove(item);
            notifyItemRemoved(index);
        } else {
            Log.d(TAG, "Item " + item.toString() + " not found!");
        }
    }
}

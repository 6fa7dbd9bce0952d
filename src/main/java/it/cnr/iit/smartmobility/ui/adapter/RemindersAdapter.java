/*
 * Shows Reminder cards in a RecyclerView, every row inflated from the reminder card layout and
 * filled by ReminderViewHolder. The list is null until setData supplies one; addItem and
 * removeItem then edit it at a given position and announce that single change.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.ReminderViewHolder;

import java.util.List;

public class RemindersAdapter extends RecyclerView.Adapter<ReminderViewHolder> {

    private static final String TAG = "ReminderAdapter";
    private List<Reminder> mData;

    public void setData(List<Reminder> results) {
        mData = results;
        notifyDataSetChanged();
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reminder, parent, false);
        return new ReminderViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ReminderViewHolder holder, int position) {
        Log.d(TAG, "Binding VH " + holder.getClass().toString() + " in position " + position);
        holder.populate(mData.get(position));
    }

    @Override

    public int getItemCount() {
        // Before setData is called the adapter reports zero rows instead of failing on the null
        // list.
        return mData != null ? mData.size() : 0;
    }


    /**
     * Like removeItem, this uses mData directly, so setData must have been called first.
     */
    public void addItem(Reminder reminder, int position) {
        mData.add(position, reminder);
        notifyItemInserted(position);
    }

    public Reminder removeItem(int position) {
        // The removal is announced before the list changes; the removed reminder is returned to
        // the caller.
        notifyItemRemoved(position);
        return mData.remove(position);
    }
}

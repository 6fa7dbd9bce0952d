/*
 * Holds feedback entries for a RecyclerView, every row inflated from the same normal feedback
 * layout and filled by FeedbackViewHolder. The list starts empty; addFeedback and addAll append
 * only entries not already present, each announced as one insertion at the end, while clear and
 * setFeedback redraw everything.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.FeedbackViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackViewHolder> {

    private List<Feedback> feedbackList = new ArrayList<>();

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position) {
        holder.populate(feedbackList.get(position));
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeedbackViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_feedback_normal, parent, false));
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }

    public void clear() {
        feedbackList.clear();
        notifyDataSetChanged();
    }

    public void addFeedback(Feedback feedback) {
        // Duplicates are found with Feedback's equals, so an equal entry already listed is
        // silently skipped.
        if (!feedbackList.contains(feedback)) {
            feedbackList.add(feedback);
            notifyItemInserted(feedbackList.size() - 1);
        }
    }

    public void setFeedback(List<Feedback> feedback) {
        // The given list is kept by reference, so later add calls append to the caller's list.
        feedbackList = feedback;
        notifyDataSetChanged();
    }

    public void addAll(List<Feedback> feedback) {
        // Items are checked one at a time, so a duplicate inside the incoming list is dropped once
        // its first copy has been added.
        for (Feedback f : feedback) {
            Log.d("__DEBUG__", "Adapter contains " + f.toString());
            if (!feedbackList.contains(f)) {
                Log.d("__DEBUG__", "ADDED");
                feedbackList.add(f);
                notifyItemInserted(feedbackList.size() - 1);
            }
        }
    }
}

/*
 * Feeds dashboard cards to a RecyclerView from a raw, untyped list. getItemViewType reports the
 * upcoming-trip type for every position, so onCreateViewHolder always builds an UpcomingViewHolder
 * on the ride-summary card; the suggestion branch builds a search-result holder and the feedback
 * branch throws. Binding hands each list element as is to the holder's populate, so the elements
 * must be what that holder expects.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.SearchResultViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.UpcomingViewHolder;

import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int CARD_TYPE_UPCOMING = 0;
    public static final int CARD_TYPE_FEEDBACK = 1;
    public static final int CARD_TYPE_SUGGESTION = 2;
    private static final String TAG = "DashboardAdapter";
    private List mData;

    public DashboardAdapter(List list) {
        mData = list;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<Trip> vh;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case CARD_TYPE_UPCOMING:
                view = layoutInflater.inflate(R.layout.card_ride_summary, parent, false);
                vh = new UpcomingViewHolder(view);
                break;
            case CARD_TYPE_FEEDBACK:
                // The feedback type has no layout here and raises a RuntimeException, the same as
                // any unknown code.
                throw new RuntimeException("Unrecognized card type");
            case CARD_TYPE_SUGGESTION:
                view = layoutInflater.inflate(R.layout.list_item_search_result, parent, false);
                // Suggestion holders are built without a selection listener.
                vh = new SearchResultViewHolder(view, null);
                break;
            default:
                throw new RuntimeException("Unrecognized card type");
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Log.d(TAG, "Binding VH " + holder.getClass().toString() + " in position " + position);
        holder.populate(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is an upcoming card, whatever the element holds.
        return DashboardAdapter.CARD_TYPE_UPCOMING;
    }
}

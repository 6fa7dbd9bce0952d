/*
 * Lists trips through SimpleAdapter, which builds an AcceptedRidesViewHolder on the accepted-rides
 * row layout for each item, passes it the given listener and starts from an empty list.
 */
package it.cnr.iit.smartmobility.ui.adapter;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.AcceptedRidesViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;

public class LeaveFeedbackAdapter extends SimpleAdapter<AcceptedRidesViewHolder, Trip> {
    public LeaveFeedbackAdapter(BaseViewHolder.OnItemSelectedListener<Trip> listener) {
        super(AcceptedRidesViewHolder.class, R.layout.list_item_accepted_rides, listener);
    }
}

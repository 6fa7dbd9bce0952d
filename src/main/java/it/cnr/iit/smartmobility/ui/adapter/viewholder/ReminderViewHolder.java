/*
 * Shows a Reminder: the walking distance in metres, the waiting time in minutes, an automatic or
 * manual label, the start time described relative to now, and the start and end addresses. The
 * holder is built without an item listener, so row clicks report nothing.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ocpsoft.pretty.time.PrettyTime;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reminder;

import java.util.Locale;

public class ReminderViewHolder extends BaseViewHolder<Reminder> {
    private TextView rideDay;
    private TextView walkingDistance;
    private TextView waitingTime;
    private TextView rideItinerary;
    private TextView reminderType;
    private TextView startingPoint;
    private TextView endPoint;
    private Reminder reminder;
    private Context context;

    /**
     * The context comes from the caller rather than from the root view.
     */
    public ReminderViewHolder(View root, Context context) {
        super(root);
        this.context = context;
    }

    @Override
    protected void bindToViews(View root) {
        rideDay = (TextView) root.findViewById(R.id.ride_day);
        walkingDistance = (TextView) root.findViewById(R.id.walking_distance);
        rideItinerary = (TextView) root.findViewById(R.id.ride_itinerary);
        reminderType = (TextView) root.findViewById(R.id.reminder_type);
        // The start and end views use the accepted_rides_* ids, so the reminder layout must
        // declare views with exactly those ids.
        startingPoint = (TextView) root.findViewById(R.id.accepted_rides_starting_point);
        endPoint = (TextView) root.findViewById(R.id.accepted_rides_destination);
        waitingTime = (TextView)root.findViewById(R.id.waiting_time);

    }

    @Override
    public void populate(Reminder item) {
        this.reminder = item;
        // The numbers are concatenated as they are. For example, 500 gives "500 mt" and 10 gives
        // "10 min".
        walkingDistance.setText(item.maxWalkingDistance+" mt");
        waitingTime.setText(item.waitingTime+" min");
        int iTypeRes = (item.type != null && Reminder.REMINDER_TYPE_AUTOMATIC == item.type) ?
                        R.string.reminder_type_auto : R.string.reminder_type_manual;
        // The manual label covers a null type and every type other than automatic. The null check
        // also keeps the Integer from being unboxed.
        reminderType.setText(iTypeRes);
        // A new PrettyTime on each populate describes startTime relative to the current moment,
        // such as "3 hours ago" or "in 2 days", in the device locale.
        PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
        rideDay.setText(prettyTime.format(item.startTime));
        startingPoint.setText(item.startAddress);
        endPoint.setText(item.destAddress);
    }

    @Override
    protected Reminder getViewItem() {
        return reminder;
    }
}

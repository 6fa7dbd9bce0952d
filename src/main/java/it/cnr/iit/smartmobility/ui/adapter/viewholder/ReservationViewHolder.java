/*
 * Shows a parking Reservation's slot id and its date with start and end times, and hands the
 * reservation to an OnDeleteIconPressListener when the delete icon is tapped. The base class would
 * make the whole row call onClick. bindToViews registers the delete icon as well, and the
 * constructor then removes the row's listener, so only the icon triggers the callback.
 */
package it.cnr.iit.smartmobility.ui.adapter.viewholder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reservation;

import java.text.DateFormat;

public class ReservationViewHolder extends BaseViewHolder<Reservation>
{
    private static final String TAG = "ReservationViewHolder";

    private TextView slot;
    private TextView date;

    private Reservation reservation;

    private Context context;

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Required, and called without a null check on every delete press.
     */
    private OnDeleteIconPressListener listener;
    private String dateFormatString;

    public ReservationViewHolder(View root, @NonNull OnDeleteIconPressListener listener) {
        super(root);
        this.listener = listener;
        this.context = root.getContext();
        // Undoes the row click listener set in BaseViewHolder. Without this, tapping anywhere on
        // the row would count as a delete press.
        root.setOnClickListener(null);
        // Both formats follow the device's locale and its 12/24-hour setting.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // This format string receives three arguments in order: the start date, the start time and
        // the end time.
        dateFormatString = context.getString(R.string.text_reservation_date);
    }

    @Override
    protected void bindToViews(View root)
    {
        slot = (TextView) root.findViewById(R.id.parking_reservation_slot);
        date = (TextView) root.findViewById(R.id.parking_reservation_date);

        root.findViewById(R.id.parking_reservation_delete).setOnClickListener(this);
    }

    @Override
    public void populate(Reservation item)
    {
        this.reservation = item;
        // idSlot must not be null, because toString is called on it.
        slot.setText(reservation.idSlot.toString());
        date.setText(formatDate(reservation));
    }

    private String formatDate(Reservation reservation){
        // Only the start supplies a date, so a reservation that ends on another day still shows
        // just the start day.
        return String.format(dateFormatString,
                dateFormat.format(reservation.start),
                timeFormat.format(reservation.start),
                timeFormat.format(reservation.end));
    }


    @Override
    protected Reservation getViewItem()
    {
        return reservation;
    }

    /**
     * Replaces the base click handling, so no OnItemSelectedListener is ever consulted. It passes
     * the currently bound reservation, which is null if populate has not run.
     */
    @Override
    public void onClick(View v) {
        listener.onPress(reservation);
    }

    public interface OnDeleteIconPressListener {
        void onPress(Reservation reservation);
    }
}

package it.cnr.iit.smartmobility.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.RatingBar;

import it.cnr.iit.smartmobility.toolbox.Tools;

/**
 * Dialog picking the seats offered (up to six). The choice goes to the listener set through
 * setOnRatingBarChangeListener and is kept as the default for the next offer.
 */
public class SeatsPickerFragment extends DialogFragment {
    public static final String PREF_DEFAULT_SEATS = "defaultNSeats";

    private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RatingBar seatsRatingBar = new RatingBar(getActivity());
        seatsRatingBar.setNumStars(6);
        seatsRatingBar.setStepSize(1);
        seatsRatingBar.setRating(Tools.readPreferences(getActivity()).getInt(PREF_DEFAULT_SEATS, 0));
        seatsRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Tools.writePreferences(getActivity()).putInt(PREF_DEFAULT_SEATS, (int) rating).apply();
                if (onRatingBarChangeListener != null) {
                    onRatingBarChangeListener.onRatingChanged(ratingBar, rating, fromUser);
                }
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(seatsRatingBar)
                .setPositiveButton("OK", null)
                .create();
    }

    /**
     * Kept until the dialog is shown, so it may be set before.
     */
    public void setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
        this.onRatingBarChangeListener = listener;
    }
}

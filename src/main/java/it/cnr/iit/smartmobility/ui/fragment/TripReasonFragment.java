/*
 * Dialog that lists four reasons for a trip. Tapping one stores its label in preferences under
 * PREF_TRIP_REASON, and the list dialog closes.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import it.cnr.iit.smartmobility.toolbox.Tools;

/**
 * Dialog asking why the trip is offered. The choice is kept under "PrefTripReason", which
 * OfferActivity sends with each offered trip.
 */
public class TripReasonFragment extends DialogFragment {
    public static final String PREF_TRIP_REASON = "PrefTripReason";
    private static final String[] REASONS = {"Work", "Study", "Leisure", "Other"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(REASONS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index into REASONS, so tapping the third row (index
                        // 2) stores "Leisure". The label is saved, not the index.
                        Tools.writePreferences(getActivity()).putString(PREF_TRIP_REASON, REASONS[which]).apply();
                    }
                })
                .create();
    }
}

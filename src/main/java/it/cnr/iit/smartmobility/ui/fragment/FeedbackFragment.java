/*
 * Shows a modal dialog in which the current user gives a driver a star score and optional text for
 * one trip, then hands the filled Feedback to a registered listener. newInstance packs the trip
 * id, the trip start time and the driver into the fragment arguments. onCreate turns these into a
 * Feedback and a dialog title, and onCreateDialog builds the AlertDialog whose OK button checks
 * the score before reporting. setOnFeedbackListener must be called before OK is pressed, or the
 * feedback reaches no one.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.ui.view.FiveStarsView;

import java.sql.Timestamp;

public class FeedbackFragment extends DialogFragment {

    /**
     * Public so callers can use it as the fragment tag when showing the dialog, as
     * LeaveFeedbackFragment does.
     */
    public static final String TAG = "FeedbackFragment";
    private static final String ARG_DRIVER = "driver";
    private static final String ARG_TRIP_ID = "trip_id";
    private static final String ARG_TRIP_DATE = "trip_date";
    private Feedback feedback;
    private EditText text;
    private FiveStarsView score;
    private String title;
    private OnFeedbackListener listener;

    public static FeedbackFragment newInstance(Integer tripId, Timestamp tripDate, User driver) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRIP_ID, tripId);
        // The Bundle holds the Timestamp as its millisecond value, and onCreate rebuilds a
        // Timestamp from that long.
        args.putLong(ARG_TRIP_DATE, tripDate.getTime());
        args.putParcelable(ARG_DRIVER, driver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // If any of the three arguments is missing, no Feedback or title is built.
        if (args == null || !args.containsKey(ARG_TRIP_ID) || !args.containsKey(ARG_TRIP_DATE) || !args.containsKey(ARG_DRIVER)) {
            dismiss();
            return;
        }

        try {
            User driver = args.getParcelable(ARG_DRIVER);
            Timestamp tripDate = new Timestamp(args.getLong(ARG_TRIP_DATE));

            feedback = new Feedback();
            // The sender is the signed-in user and the recipient is the driver; score and text are
            // filled in only when OK is accepted.
            feedback.from = User.getCurrentUser(getActivity());
            feedback.to = driver;
            feedback.tripId = args.getInt(ARG_TRIP_ID);

            String date = android.text.format.DateFormat.getLongDateFormat(getActivity()).format(tripDate);
            // The string resource is a format that takes the driver's full name, then the
            // localized long-form date.
            title = String.format(getResources().getString(R.string.alert_title_leave_feedback), driver.fullName(), date);
        } catch (NullPointerException e) {
            Log.e(TAG, "Missing trip attribute: " + e.getMessage());
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_leave_feedback, null);
        score = (FiveStarsView) dialogView.findViewById(R.id.leave_feedback_score);
        text = (EditText) dialogView.findViewById(R.id.leave_feedback_text);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cancel, null)
                .create();

        // The OK handler can be replaced only once the dialog is showing, because getButton
        // returns no button before then. The stock handler would close the dialog on every press,
        // so replacing it lets a missing score keep the dialog open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A score below 1, such as 0, shows an error toast and leaves the dialog
                        // open.
                        if (1 > score.getValue()) {
                            Toast.makeText(getActivity(), R.string.error_missing_feedback_score, Toast.LENGTH_LONG).show();
                        } else {
                            // Without a listener the dialog still closes, but the score and text
                            // are neither stored nor reported.
                            if (listener != null) {
                                feedback.score = (float) score.getValue();
                                feedback.text = String.valueOf(text.getText());
                                listener.onFeedback(feedback);
                            }
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    public void setOnFeedbackListener(OnFeedbackListener listener) {
        this.listener = listener;
    }

    public interface OnFeedbackListener {
        void onFeedback(Feedback feedback);

    }
}

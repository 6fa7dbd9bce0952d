/*
 * Dialog fragment that shows a time picker preset from an optional Calendar, defaulting to the
 * current time. Callers set the time listener and the calendar before showing it, because
 * onCreateDialog reads both when the dialog is built; an optional dismiss listener is told
 * whenever the dialog closes.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import it.cnr.iit.smartmobility.ui.fragment.listener.OnDialogDismissedListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

    public static final String TAG = "TimePickerFragment";
    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
    private OnDialogDismissedListener mOnDialogDismissedListener;
    private Calendar mCalendar;


    /**
     * Whether the picker shows 24-hour or 12-hour time follows the device setting.
     */
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = getCalendar();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), mOnTimeSetListener, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the base dismissal, and only when a listener was set.
        if (mOnDialogDismissedListener != null)
            mOnDialogDismissedListener.onDismiss(this);
    }

    /**
     * When no calendar was set, returns a fresh Calendar at the current moment without storing it.
     */
    public Calendar getCalendar() {
        return mCalendar == null ? Calendar.getInstance() : mCalendar;
    }

    public void setCalendar(Calendar mCalendar) {
        this.mCalendar = mCalendar;
    }

    /**
     * A null date is ignored, and any earlier calendar is kept.
     */
    public void setCalendar(Date date) {
        if(date != null) {
            mCalendar = Calendar.getInstance();
            mCalendar.setTime(date);
        }
    }

    public void setTimeSetListener(TimePickerDialog.OnTimeSetListener mOnTimeSetListener) {
        this.mOnTimeSetListener = mOnTimeSetListener;
    }

    public void setOnDialogDismissedListener(OnDialogDismissedListener onDialogDismissedListener) {
        mOnDialogDismissedListener = onDialogDismissedListener;
    }
}

package it.cnr.iit.smartmobility.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import it.cnr.iit.smartmobility.ui.fragment.listener.OnDialogDismissedListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog
 */
public class DatePickerFragment extends DialogFragment {

	/**
	 * Opens at the stored date, or today if none was set. The date listener may be null.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = getCalendar();
		// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
		return new DatePickerDialog(getActivity(), mOnDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	} // onCreateDialog

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told only after the base class has handled the dismissal.
		super.onDismiss(dialog);
		if (mOnDialogDismissedListener != null) {
			mOnDialogDismissedListener.onDismiss(this);
		} // if
	} // onDismiss

	/**
	 * Getter
	 *
	 * @return The set Calendar, or the current date if none was set
	 */
	public Calendar getCalendar() {
		// Returns the stored instance itself, so changes made by the caller also change the
		// initial date. When unset, a new "now" is returned on each call.
		return mCalendar == null ? Calendar.getInstance() : mCalendar;
	} // getCalendar

	/**
	 * Sets the initial date of the Picker
	 *
	 * @param calendar A Calendar Object with date set to initial date
	 */
	public void setCalendar(Calendar calendar) {
		// A null argument clears the stored date, so the picker falls back to today.
		this.mCalendar = calendar;
	} // setCalendar

	/**
	 * Sets the initial date of the Picker
	 *
	 * @param date A valid Date
	 */
	public void setCalendar(Date date) {
		// A null date leaves any earlier date in place, unlike the Calendar overload.
		if (date != null) {
			mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
		} // if
	} // setCalendar

	/**
	 * Setter for OnDateSet listener
	 *
	 * @param listener A DatePickerDialog.OnDateSetListener
	 */
	public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		this.mOnDateSetListener = listener;
	} // setDateSetListener

	/**
	 * Setter for OnDialogDismissedListener
	 *
	 * @param listener A {@link OnDialogDismissedListener}
	 */
	public void setOnDialogDismissedListener(OnDialogDismissedListener listener) {
		this.mOnDialogDismissedListener = listener;
	} // setOnDialogDismissedListener

	public static final String TAG = "DatePickerFragment";

	private Calendar mCalendar;
	private DatePickerDialog.OnDateSetListener mOnDateSetListener;
	private OnDialogDismissedListener mOnDialogDismissedListener;

} // DatePickerFragment

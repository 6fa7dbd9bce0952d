package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.ui.view.MultiDateCalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalendarPickerFragment extends DialogFragment {

    public static final String TAG = "CalendarPickerFragment";

    private static final String ARG_TITLE = "title";
    private static final String ARG_SELECTION_MULTIPLE = "selection_multiple";
    private static final String STATE_SELECTED_DAYS = "selected_days";

    private MultiDateCalendar calendar;
    private List<Date> selectedDays;
    private DateSelectedListener listener;

    /**
     * Title and selection mode go into the arguments bundle so the framework can rebuild the
     * dialog with them. The listener and the preselected days are plain fields set through the
     * chained setters; a rebuilt dialog keeps the days picked so far, and its host sets the
     * listener again on the fragment it finds by tag.
     */
    public static CalendarPickerFragment newInstance(String title, boolean selectionMultiple) {
        CalendarPickerFragment fragment = new CalendarPickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_SELECTION_MULTIPLE, selectionMultiple);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Defaults to multiple-date selection.
     */
    public static CalendarPickerFragment newInstance(String title) {
        return newInstance(title, true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Multiple selection also applies when no arguments or no such key are present.
        boolean selectionMultiple = (getArguments() != null) ? getArguments().getBoolean(ARG_SELECTION_MULTIPLE, true): true;
        // selectedDays is the initial selection and is null unless setSelectedDays was called
        // before the dialog was built, or the dialog is rebuilt with the days picked so far.
        if (savedInstanceState != null)
            selectedDays = (List<Date>) savedInstanceState.getSerializable(STATE_SELECTED_DAYS);
        calendar = new MultiDateCalendar(getActivity(), selectionMultiple, selectedDays);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(calendar)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK hands over the calendar's current selection only when a listener is
                        // set. Otherwise the choice is dropped.
                        if (listener != null)
                            listener.onDateSelected(calendar.getSelectedDays());
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED_DAYS, new ArrayList<>(calendar.getSelectedDays()));
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public CalendarPickerFragment setListener(DateSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public CalendarPickerFragment setSelectedDays(List<Date> selectedDays) {
        this.selectedDays = selectedDays;
        return this;
    }

    public interface DateSelectedListener {
        void onDateSelected(List<Date> selectedDays);
    }

}

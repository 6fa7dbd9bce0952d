/*
 * Wraps the Google Play services error dialog for a given status code in a DialogFragment, so it
 * can be shown through a FragmentManager and can pass its dismissal on to a caller-supplied
 * listener. The error code travels in the fragment arguments and is read when the dialog is built,
 * while the dismiss listener is kept only in a field.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleErrorDialogFragment extends DialogFragment {

    private static final String ARG_ERROR_CODE = "arg_error_code";
    private static final String TAG_GOOGLE_ERROR_DIALOG = "google_error_dialog";
    /**
     * Request code handed to the resolution flow that the error dialog can start.
     */
    private static final int REQUEST_RESOLVE_ERROR = 2539;
    private DialogInterface.OnDismissListener dismissListener;

    public static GoogleErrorDialogFragment newDialogForError(int errorCode, DialogInterface.OnDismissListener dismissListener) {
        GoogleErrorDialogFragment fragment = new GoogleErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        fragment.setArguments(args);
        fragment.setDismissListener(dismissListener);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int errorCode = getArguments().getInt(ARG_ERROR_CODE);
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller hears of the dismissal before the fragment's own dismissal handling runs.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Always uses the same tag, so every dialog shown through this method shares one tag.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG_GOOGLE_ERROR_DIALOG);
    }
}

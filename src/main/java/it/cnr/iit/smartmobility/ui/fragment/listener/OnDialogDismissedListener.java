/*
 * Callback that receives the dialog fragment that was dismissed.
 */
package it.cnr.iit.smartmobility.ui.fragment.listener;

import android.support.v4.app.DialogFragment;

public interface OnDialogDismissedListener {
    void onDismiss(DialogFragment dialog);
}

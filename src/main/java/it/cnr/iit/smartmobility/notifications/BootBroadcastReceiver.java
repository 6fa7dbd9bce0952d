/*
 * Starts AutomaticReminder for any broadcast this receiver gets; onReceive never checks the
 * intent's action.
 */
package it.cnr.iit.smartmobility.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Launches the AutomaticReminder service during phone startup.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AutomaticReminder.class));
    }
}

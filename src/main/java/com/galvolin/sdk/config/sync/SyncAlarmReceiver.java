/*
 * On each sync alarm, starts SyncService unless SystemUtils reports that it is already running, so
 * an alarm firing during a sync does not start a second run.
 */
package com.galvolin.sdk.config.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvolin.sdk.util.SystemUtils;

public class SyncAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "SyncAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (!SystemUtils.isServiceRunning(context, SyncService.class)) {
            Intent syncIntent = new Intent(context, SyncService.class);
            context.startService(syncIntent);
        }
    }
}

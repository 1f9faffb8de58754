/*
 * Starts ActionService once the device finishes booting, but only when the loaded service settings
 * enable both start-on-boot and background work. Other broadcast actions are ignored.
 */
package com.galvolin.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvolin.sdk.ServiceSettings;

public class ActionBootReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionBootReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Settings are loaded on each boot broadcast rather than cached in the receiver.
            ServiceSettings serviceSettings = ServiceSettings.load(context);
            if (serviceSettings.enableStartOnBoot && serviceSettings.enableWorkInBackground) {
                context.startService(new Intent(context, ActionService.class));
            }
        }
    }
}

package com.galvolin.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarm receiver that starts the {@link PublishService} when the alarm triggers.
 */
public class PublishAlarmReceiver extends BroadcastReceiver {
    /**
     * Message Tag.
     */
    private static final String TAG = "PublishAlarmReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive");
        // The alarm only starts the service. onStartCommand decides whether to publish now or
        // reconnect first.
        context.startService(new Intent(context, PublishService.class));
    }
}

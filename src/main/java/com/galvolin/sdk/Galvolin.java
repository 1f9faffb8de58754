/*
 * Gives an app entry points to start, stop, refresh and inspect the SDK, driving Android services
 * and an activity through intents. initialize hands its work to a background thread, which
 * refreshes the security provider, stores the given ServiceSettings and starts ActionService.
 * dispose reads the stored settings, and startConfigUpdate checks which services are running, to
 * decide what to do.
 */
package com.galvolin.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.debugscreen.DebugActivity;
import com.galvolin.sdk.service.ActionService;
import com.galvolin.sdk.util.SystemUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class Galvolin {

    private static final String TAG = "Galvolin";

    public static void initialize(@NonNull Context context, @NonNull ServiceSettings serviceSettings) {
        Log.d(TAG, "initialize");
        // This returns at once, and ActionService is started later on the new thread. Code that
        // needs the service running, such as startConfigUpdate, cannot assume it right after this
        // call.
        Thread thread = new Thread(new InitializeRunnable(context, serviceSettings));
        thread.start();
    }

    public static void dispose(@NonNull Context context) {
        Log.d(TAG, "dispose");

        ServiceSettings loadedSettings = ServiceSettings.load(context);
        // When background work is enabled in the stored settings, the service is left running and
        // this call does nothing.
        if(!loadedSettings.enableWorkInBackground) {
            Intent intent = new Intent(context, ActionService.class);
            context.stopService(intent);
        }
    }

    public static void startConfigUpdate(@NonNull Context context) throws IllegalStateException {
        // A running ActionService is taken as the sign that initialize has finished starting it.
        if(!SystemUtils.isServiceRunning(context, ActionService.class))
            throw new IllegalStateException("Galvolin not initialized");

        // Skipping the start while SyncService already runs avoids sending it a second start
        // request.
        if(!SystemUtils.isServiceRunning(context, SyncService.class)) {
            Intent intent = new Intent(context, SyncService.class);
            context.startService(intent);
        }
    }

    public static void openDebug(@NonNull Context context) {
        Intent intent = new Intent(context, DebugActivity.class);
        context.startActivity(intent);
    }

    private static class InitializeRunnable implements Runnable {

        private final Context mContext;
        private final ServiceSettings mServiceSettings;

        public InitializeRunnable(@NonNull Context context, @NonNull ServiceSettings serviceSettings){
            mContext = context;
            mServiceSettings = serviceSettings;
        }

        @Override
        public void run() {
            try {
                // Failures are only logged, and initialisation continues with the existing
                // provider.
                ProviderInstaller.installIfNeeded(mContext);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                Log.e(TAG, "Unable to install latest security provider from Google Play. " + e.getMessage());
            }

            Intent intent = new Intent(mContext, ActionService.class);

            ServiceSettings loadedSettings = ServiceSettings.load(mContext);
            // When the stored settings differ, the service is stopped first, so the startService
            // below starts it fresh with the new ones.
            if(!mServiceSettings.equals(loadedSettings)) {
                mContext.stopService(intent);
            }

            // The settings are saved before the start, so later loads, by dispose and by the next
            // initialize comparison, match what the running service was started with.
            mServiceSettings.save(mContext);

            mContext.startService(intent);
        }
    }
}

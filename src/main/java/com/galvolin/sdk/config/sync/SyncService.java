/*
 * Runs one configuration sync per start intent on the IntentService worker thread. It loads the
 * stored endpoints and service settings and runs SyncJob. It then broadcasts ACTION_COMPLETED with
 * the job's result code in the int extra "result", so listeners can tell failure, no change and an
 * update apart.
 */
package com.galvolin.sdk.config.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;

import java.io.IOException;

public class SyncService extends IntentService {

    private static final String TAG = "SyncService";
    public static final String ACTION_STARTED = "com.galvolin.sdk.config.sync.SyncService.SYNC_ACTION_STARTED";
    public static final String ACTION_COMPLETED = "com.galvolin.sdk.config.sync.SyncService.SYNC_ACTION_COMPLETED";
    public static final String EXTRA_COMPLETED = "result";

    public SyncService() {
        super(SyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        try {
            // ACTION_STARTED goes out first. On IOException or IllegalArgumentException,
            // ACTION_COMPLETED follows it with RES_FAILED.
            sendBroadcast(new Intent(ACTION_STARTED));
            EndpointFactory.Endpoints endpoints = EndpointsDatastore.load(this);
            ServiceSettings serviceSettings = ServiceSettings.load(getApplicationContext());
            // result is one of SyncJob's codes: 0 for failed, 1 for not modified and 2 for
            // succeeded.
            int result = SyncJob.execute(getApplicationContext(), endpoints, serviceSettings.subdomain, serviceSettings.apiKey, serviceSettings.locale);
            Intent completeIntent = new Intent(ACTION_COMPLETED);
            completeIntent.putExtra(EXTRA_COMPLETED, result);
            sendBroadcast(completeIntent);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load config endpoint. " + e.getMessage());
            // Listeners receive the same RES_FAILED code whether loading failed here or the sync
            // failed inside SyncJob.
            sendBroadcast(new Intent(ACTION_COMPLETED).putExtra(EXTRA_COMPLETED, SyncJob.RES_FAILED));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not execute service. " + e.getMessage());
            sendBroadcast(new Intent(ACTION_COMPLETED).putExtra(EXTRA_COMPLETED, SyncJob.RES_FAILED));
        }
    }
}

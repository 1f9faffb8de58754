/*
 * Clears, through reflection, the static singletons of the SDK's two databases and of
 * LocalBroadcastManager whenever a test's application is created. Instances bound to an earlier
 * test's application therefore cannot leak into the next test.
 */
package com.galvolin.sdk;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.galvolin.sdk.analytics.AnalyticsDatabase;
import com.galvolin.sdk.config.datastore.BeaconDatabase;

import java.lang.reflect.Field;

/**
 * The app under Robolectric (robolectric.properties). Each test gets a new one with empty files,
 * so the singletons that outlive it (the SDK's databases, the local broadcast manager) are dropped
 * when it is created.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The field names must match the declared static fields. If one is renamed,
            // getDeclaredField throws and application creation fails with IllegalStateException.
            drop(BeaconDatabase.class.getDeclaredField("sInstance"));
            drop(AnalyticsDatabase.class.getDeclaredField("analyticsDatabaseInstance"));
            drop(LocalBroadcastManager.class.getDeclaredField("mInstance"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void drop(Field instance) throws IllegalAccessException {
        instance.setAccessible(true);
        // The null target is what Field.set takes for a static field; the field is set to null.
        instance.set(null, null);
    }
}

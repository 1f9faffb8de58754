/*
 * Checks that refreshing the endpoints document fails and stores nothing while the backend refuses
 * the API key, then succeeds and stores exactly what the backend serves once the key matches. It
 * runs against a local BackendStub, so both outcomes come from real requests to the URL saved in
 * ServiceSettings. The refresh callback is turned into a future so the test can block on the
 * result.
 */
package com.galvolin.sdk.config.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.stubs.BackendStub;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EndpointsDatastoreTest {

    private final Application app = AndroidHost.app();

    @Test
    public void refreshStoresTheDocumentAndReportsFailureWhenRefused() throws Exception {
        try (BackendStub backend = new BackendStub()) {
            // The stub serves subdomain "demo" to the key "key"; the first attempt below depends
            // on any other key being refused.
            backend.put("demo", "key", backend.endpoints(), new Config());
            ServiceSettings settings = new ServiceSettings();
            settings.subdomain = "demo";
            settings.apiKey = "wrong";
            settings.endpointsUrl = backend.endpointsUrl();
            settings.save(app);
            // Under the wrong key the refresh reports false and hasEndpoints stays false, so a
            // refused refresh leaves nothing behind.
            assertFalse(refresh());
            assertFalse(EndpointsDatastore.hasEndpoints(app));

            settings.apiKey = "key";
            settings.save(app);
            assertTrue(refresh());
            // The stored document is compared byte for byte with the backend's, so every field
            // must survive the round trip.
            assertArrayEquals(MessageNano.toByteArray(backend.endpoints()),
                    MessageNano.toByteArray(EndpointsDatastore.load(app)));
        }
    }

    private boolean refresh() throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // The refresh answers through a callback, and done::complete carries that answer into the
        // future; the 15 s limit on get turns a callback that never comes into a TimeoutException
        // instead of a hung test.
        EndpointsDatastore.refresh(app, done::complete);
        return done.get(15, TimeUnit.SECONDS);
    }
}

/*
 * Uploads stored analytics to an MQTT broker on one background thread. onCreate queues
 * CreateConnectionRunnable, which loads the stored MQTT endpoint, builds an MqttConnection with
 * its client id, session and SSL settings, and sets mConnection under the service's lock. Each
 * later onStartCommand then queues PublishRunnable when connected, opens the connection when it is
 * idle, or queues another creation while none exists. PublishRunnable reads pending events, beacon
 * range moments and geofence transition moments from AnalyticsDatabase, serializes them with
 * MessageFactory, publishes them and deletes each batch only after its publish returns. The start,
 * create, connect and destroy paths read or set mConnection while holding the service's lock.
 */
package com.galvolin.sdk.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.analytics.nano.NeighborhoodFactory;
import com.galvolin.protobuf.config.endpoints.nano.MqttEndpointFactory;
import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.datastore.EndpointsHelper;
import com.galvolin.sdk.network.MqttConnection;
import com.galvolin.sdk.util.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Service that publishes {@link Event}s to MQTT.
 */
public class PublishService extends Service {

    /**
     * Message Tag.
     */
    private static final String TAG = "PublishService";
    /**
     * MQTT topic for events.
     */
    private final static String TOPIC_EVENTS = "sdk/events";
    /**
     * MQTT topic for neighborhood moments.
     */
    private final static String TOPIC_NEIGHBORHOOD = "sdk/neighborhood";

    /**
     * Event message factory.
     */
    private MessageFactory mMessageFactory;
    /**
     * Analytics database.
     */
    private AnalyticsDatabase mDb;
    /**
     * Active MQTT connection.
     */
    private MqttConnection mConnection;
    /**
     * Executor for publishing.
     */
    private ExecutorService mExecutor;

    @Override
    public final void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
        mMessageFactory = new MessageFactory(this);
        mDb = AnalyticsDatabase.getInstance(this);

        // Start thread
        mExecutor = Executors.newSingleThreadExecutor();
        // Creation runs on the executor because loading endpoints can throw IOException and builds
        // SSL state. The executor is single-threaded, so it finishes before any task queued after
        // it starts.
        mExecutor.execute(new CreateConnectionRunnable());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Holding the service lock keeps closing from interleaving with CreateConnectionRunnable
        // setting mConnection.
        synchronized (this) {
            if (mConnection != null) {
                mConnection.close();
            }
        }
        // Tasks already queued still run after shutdown, but no new ones are accepted.
        mExecutor.shutdown();

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Check MQTT connection
        synchronized (this) {
            // Before CreateConnectionRunnable has set the connection, this start queues another
            // creation and the next alarm connects. When disconnected and not already connecting,
            // publishing waits for the connect callback.
            if (mConnection != null) {
                if (mConnection.isConnected()) {
                    // Publishing goes through the executor, so it never overlaps a connection
                    // creation or another publish.
                    mExecutor.execute(new PublishRunnable());
                } else if (!mConnection.isConnecting()) {
                    // doConnect does not publish directly; its onSuccess callback queues
                    // PublishRunnable once the connection is up.
                    doConnect();
                }
            } else {
                // mConnection is still null, either because the first creation has not finished or
                // because it failed with IOException.
                mExecutor.execute(new CreateConnectionRunnable());
            }
        }

        // Prefer not to be brought back
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the result of open, or false when there is no connection yet. It is synchronized on
     * the service, the same lock onStartCommand already holds when calling it.
     */
    private synchronized boolean doConnect() {
        Log.d(TAG, "doConnect");
        boolean success = false;
        if (mConnection != null) {
            if (mConnection.isConnected() && mConnection.isConnecting()) {
                success = true;
            } else {
                success = mConnection.open(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.d(TAG, "Connection succeeded.");
                        // The callback hands publishing to the executor rather than running it on
                        // the MQTT callback thread.
                        mExecutor.execute(new PublishRunnable());
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        // A failure is only logged; a later start that finds the connection
                        // neither connected nor connecting calls doConnect again.
                        Log.e(TAG, "Connection failed. " + throwable.getMessage());
                    }
                });
            }
        }

        return success;
    }

    /**
     * Fix SSL certificate string format.
     * Replaces literal \n sequences with new lines and strips surrounding quotes.
     *
     * @param cert SSL certificate.
     * @return Fixed SSL certificate.
     */
    private static @NonNull
    String fixCertificate(final @NonNull String cert) {
        // Turn literal \n into new lines
        String literal = cert.replace("\\n", "\n");

        // Strip off any leading and trailing quotation
        if (literal.startsWith("\"")) {
            // Only one quote is removed from each end. For example, a quoted AB, a literal
            // backslash-n and CD becomes AB, a real newline and CD without quotes.
            literal = literal.substring(1);
        }
        if (literal.endsWith("\"")) {
            // A value that was a single quote is already empty after the leading strip, so
            // endsWith is false and no second substring runs.
            literal = literal.substring(0, literal.length() - 1);
        }

        return literal;
    }

    private class CreateConnectionRunnable implements Runnable {
        @Override
        public void run() {
            // The lock guards only this check. Because creations run one at a time on the
            // executor, a second queued creation sees the field set by the first and returns.
            synchronized (PublishService.this) {
                // An earlier run already created it.
                if (PublishService.this.mConnection != null) {
                    return;
                }
            }
            try {
                // Create connection
                final EndpointFactory.Endpoints endpoints = EndpointsDatastore.load(PublishService.this);
                final MqttEndpointFactory.MqttEndpoint endpoint = EndpointsHelper.getMqttEndpoint(endpoints);
                final MqttEndpointFactory.MqttEndpoint.MqttProperties properties = endpoint.properties;
                String clientId;
                if (properties != null) {
                    // When properties are missing, or clientId is anything other than
                    // STATIC_ADVERT_ID, a fresh random Paho client id is generated for each
                    // created connection.
                    switch (properties.clientId) {
                        // Globally unique client id
                        case MqttEndpointFactory.MqttEndpoint.MqttProperties.STATIC_ADVERT_ID:
                            // This is the same SystemUtils id that MessageFactory sends as the
                            // device advertisingId.
                            clientId = SystemUtils.getUniqueId(PublishService.this);
                            break;
                        default:
                            clientId = MqttAsyncClient.generateClientId();
                    }
                } else {
                    clientId = MqttAsyncClient.generateClientId();
                }
                final String url = EndpointsHelper.getMqttUrl(endpoint);
                final MqttConnection connection = new MqttConnection(PublishService.this, url, clientId);
                if (properties != null) {
                    // reuseSession true turns clean sessions off, so the broker keeps session
                    // state across connections.
                    connection.setCleanSession(!properties.reuseSession);
                    connection.setConnectionTimeout(properties.connectionTimeout);
                    connection.setKeepAliveInterval(properties.keepAliveInterval);
                }

                // Set SSL configuration
                final int secure = endpoint.secure;
                // Certificates are set only for SELF_SIGNED_MUTUAL_AUTH. Otherwise the endpoint's
                // ca, cert and key are never read.
                if (MqttEndpointFactory.MqttEndpoint.SELF_SIGNED_MUTUAL_AUTH == secure) {
                    final String ca = fixCertificate(endpoint.ca);
                    final String cert = fixCertificate(endpoint.cert);
                    final String key = fixCertificate(endpoint.key);
                    final String password = (properties != null) ? endpoint.properties.password : "";
                    connection.setSslCertificates(ca, cert, key, password);
                }

                synchronized (PublishService.this) {
                    // The field is set only after all settings are applied, so other threads never
                    // see a partly configured connection.
                    PublishService.this.mConnection = connection;
                }
            } catch (IOException io) {
                // mConnection stays null here, so the next onStartCommand queues another creation.
                Log.e(TAG, "Could not create MqttConnection. " + io.getMessage());
            }
        }
    }

    /**
     * Publishing worker.
     */
    private class PublishRunnable implements Runnable {
        /**
         * Message tag.
         */
        private static final String TAG = "PublishTask";

        @Override
        public void run() {
            Log.d(TAG, "Publish events.");
            final List<Event> events = new ArrayList<>();

            // The id returned by the read is what deleteEvents takes afterwards. The delete only
            // runs when publish returns without MqttException, so on failure the same events are
            // read again on the next run.
            long id = mDb.getEvents(events);
            if (id >= 0 && events.size() > 0) {
                try {
                    // Publish all events
                    final byte[] content = mMessageFactory.createEventsMessage(events);
                    // PublishRunnable is only queued when the connection was connected or after a
                    // successful open, so mConnection is set here.
                    mConnection.publish(TOPIC_EVENTS, content);
                    mDb.deleteEvents(id);
                } catch (MqttException e) {
                    Log.e(TAG, "Could not publish events. " + e.getMessage());
                }
            }

            Log.d(TAG, "Publish moments.");
            final List<NeighborhoodFactory.BeaconsRangeMoment> moments = new ArrayList<>();
            // Each of the three batches is handled separately; a failed publish of one does not
            // stop the next batch.
            id = mDb.getBeaconsRangeMoments(moments);
            if (id >= 0 && moments.size() > 0) {
                try {
                    // Publish all beacon moments
                    final byte[] content = mMessageFactory.createNeighborhoodMessage(moments);
                    mConnection.publish(TOPIC_NEIGHBORHOOD, content);
                    mDb.deleteBeaconsRangeMoments(id);
                } catch (MqttException e) {
                    Log.e(TAG, "Could not publish neighborhood. " + e.getMessage());
                }
            }

            Log.d(TAG, "Publish geofence moments.");
            final List<NeighborhoodFactory.GeofenceTransitionMoment> geofenceMoments = new ArrayList<>();
            id = mDb.getGeofenceTransitionMoments(geofenceMoments);
            if (id >= 0 && geofenceMoments.size() > 0) {
                try {
                    // Publish all geofence moments
                    final byte[] content = mMessageFactory.createGeofenceNeighborhoodMessage(geofenceMoments);
                    // Geofence moments use the same topic as beacon moments; both are Neighborhood
                    // messages that differ only in which array is filled.
                    mConnection.publish(TOPIC_NEIGHBORHOOD, content);
                    mDb.deleteGeofenceTransitionMoments(id);
                } catch (MqttException e) {
                    Log.e(TAG, "Could not publish geofence neighborhood. " + e.getMessage());
                }
            }
            Log.d(TAG, "Task completed.");
        }
    }
}

/*
 * Wraps a Paho MqttAndroidClient with in-memory persistence so callers can configure a session,
 * optionally attach TLS client certificates, connect, publish and close. The setters and
 * setSslCertificates only change fields that open reads, so they affect the next connection, not
 * the current one. open reports its outcome through the caller's listener and tracks progress in
 * mConnecting, which isConnecting exposes. Connection events, incoming messages and publish
 * results are only logged.
 */
package com.galvolin.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.sdk.util.ssl.SslUtils;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection implements MqttCallback {


    private static final String TAG = "MqttConnection";
    /**
     * In seconds, as MqttConnectOptions expects; the keep-alive interval below is also in seconds.
     */
    private static final int CONNECTION_TIMEOUT = 30;
    private static final int KEEP_ALIVE_INTERVAL = 60;
    private final MqttAndroidClient mClient;
    private boolean mCleanSession = true;
    private int mConnectionTimeout = CONNECTION_TIMEOUT;
    private int mKeepAliveInterval = KEEP_ALIVE_INTERVAL;
    /**
     * True from open until the connect callback fires, the connect call throws, or close runs.
     */
    private boolean mConnecting;
    /**
     * When null, open leaves the client's default socket factory in place.
     */
    private SSLSocketFactory mSocketFactory;


    public MqttConnection(@NonNull Context context, @NonNull String uri, @NonNull String clientId) {
        // Undelivered messages are held only in memory and are lost when the process ends.
        MemoryPersistence dataStore = new MemoryPersistence();
        mClient = new MqttAndroidClient(context, uri, clientId, dataStore);
        mClient.setCallback(this);
    }

    public void setCleanSession(boolean cleanSession) {
        this.mCleanSession = cleanSession;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        mKeepAliveInterval = keepAliveInterval;
    }

    /**
     * Returns true once the connect request is issued, not once connected; the listener receives
     * the actual result. Throws IllegalStateException if the client is already connected.
     */
    public boolean open(final IMqttActionListener listener) {
        Log.d(TAG, "open");

        if (mClient.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        mConnecting = true;
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(mCleanSession);
        options.setConnectionTimeout(mConnectionTimeout);
        options.setKeepAliveInterval(mKeepAliveInterval);

        if (mSocketFactory != null) {
            options.setSocketFactory(mSocketFactory);
        }

        try {
            // The connection object itself is passed as the token's user context.
            mClient.connect(options, this, new IMqttActionListener() {


                @Override
                public void onSuccess(IMqttToken token) {

                    // Cleared before forwarding, so the caller's listener already sees
                    // isConnecting return false.
                    mConnecting = false;
                    if (listener != null) {
                        listener.onSuccess(token);
                    }
                }


                @Override
                public void onFailure(IMqttToken token, Throwable error) {

                    mConnecting = false;
                    if (listener != null) {
                        listener.onFailure(token, error);
                    }
                }

            });
            return true;
        } catch (MqttException e) {
            Log.e(TAG, "Could not open connection. " + e.getMessage());
            mConnecting = false;
        }
        return false;
    }

    public void close() {
        Log.d(TAG, "close");

        try {
            // Resources are unregistered before disconnecting. An MqttException is logged, and the
            // flag is still reset below.
            mClient.unregisterResources();
            mClient.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage());
        }

        mConnecting = false;
    }

    public boolean isConnected() {
        return (mClient != null && mClient.isConnected());
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Builds the socket factory from PEM strings. On any exception it logs, returns false and
     * keeps the previous factory.
     */
    public boolean setSslCertificates(@NonNull String certificateAuthorityPEM, @NonNull String certificatePEM, @NonNull String privatePEM, @NonNull String passphrase) {
        try {
            mSocketFactory = SslUtils.getSslSocketFactory(certificateAuthorityPEM, certificatePEM, privatePEM, passphrase);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to create SSLSocketFactory. " + e.getMessage());
        }
        return false;
    }

    public void clearSslCertificates() {
        mSocketFactory = null;
    }

    public void publish(@NonNull String topic, @NonNull byte[] message) throws MqttException {
        Log.d(TAG, "publish");
        // Uses the MqttMessage defaults for quality of service and retain. An MqttException
        // propagates to the caller, and the asynchronous outcome goes to mPublishListener.
        mClient.publish(topic, new MqttMessage(message), this, mPublishListener);
    }

    /**
     * Field initializers run during construction, so this is set before publish can use it even
     * though it is declared after publish.
     */
    private final IMqttActionListener mPublishListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken token) {
            Log.d(TAG, "Publish succeeded");
        }

        @Override
        public void onFailure(IMqttToken token, Throwable error) {
            Log.d(TAG, "Publish failed. ");
        }
    };


    @Override
    public void connectionLost(Throwable cause) {
        Log.d(TAG, "Connection lost.");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG, "Message arrived.");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "Delivery completed.");
    }
}

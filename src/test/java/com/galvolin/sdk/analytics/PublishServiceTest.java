/*
 * Checks end to end that PublishService sends recorded analytics over MQTT and deletes what it
 * sent. Each test writes the MQTT endpoint into the file the SDK reads, records events and moments
 * through Analytics, and then drives the publish alarm by hand with alarmUntil, which fires alarms
 * and starts the services Android would start. A Paho subscriber on "sdk/#" collects every
 * published message into received, and the payloads are parsed back into protobuf messages for the
 * asserts. The database row count, read by rowsLeft, shows whether sent rows were removed or
 * failed rows kept.
 */
package com.galvolin.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.provider.Settings;

import com.galvolin.protobuf.analytics.common.nano.AnalyticsBeaconFactory;
import com.galvolin.protobuf.analytics.common.nano.AnalyticsGeofenceTransitionFactory;
import com.galvolin.protobuf.analytics.nano.EventFactory;
import com.galvolin.protobuf.analytics.nano.NeighborhoodFactory;
import com.galvolin.protobuf.config.endpoints.nano.MqttEndpointFactory;
import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.BeaconInfo;
import com.galvolin.sdk.util.ssl.SslUtils;
import com.google.protobuf.nano.MessageNano;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PublishServiceTest {

    /**
     * The same UUID builds the scanned beacon and is expected back in the published region.
     */
    private static final UUID BEACON_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private final Application app = AndroidHost.app();
    /**
     * The Paho callback adds from its own thread while the test thread reads, hence the
     * synchronized list.
     */
    private final List<Map.Entry<String, byte[]>> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept from the last alarm run so tearDown can destroy the service Robolectric itself will not
     * destroy.
     */
    private PublishService service;
    private MqttClient subscriber;

    @Before
    public void setUp() {
        // a device has an Android id (the device id when Play services give no advertising id); Robolectric's has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ServiceSettings settings = new ServiceSettings();
        // The subdomain saved here is what every published message is expected to carry as
        // application.subdomain.
        settings.subdomain = "demo";
        settings.save(app);
        // PublishService talks to the broker through Paho's MqttService, which the host has to
        // allow binding to.
        AndroidHost.bindable(MqttService.class);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        if (subscriber != null) {
            // Zero quiesce time and a one-second disconnect timeout, so a broker that is already
            // stopped cannot hold up teardown.
            subscriber.disconnectForcibly(0, 1000);
            subscriber.close();
        }
    }

    @Test
    public void recordedEventsAndMomentsArePublishedAndTheirRowsDeleted() throws Exception {
        // A first run before the endpoints document is stored creates no connection; a later run does.
        PublishAlarmManager.scheduleJob(app);
        // With no endpoints file yet, the service can only log that it could not create the
        // connection, and this is awaited before the file is written.
        assertTrue(alarmUntil(() -> ShadowLog.getLogsForTag("PublishService").stream()
                .anyMatch(log -> log.msg.startsWith("Could not create MqttConnection"))));
        try (MosquittoBroker broker = MosquittoBroker.start(MosquittoBroker.freePort())) {
            storeEndpoint(broker.port, false);
            // The subscriber connects before anything is published, so no message sent by the
            // service can be missed.
            subscribe(broker.url(), null);
            Analytics analytics = new Analytics(app);
            analytics.putInitEvent();
            analytics.putTriggerEvent("trigger-1");
            analytics.putBeaconsAvailable(Collections.singletonList(Beacon.fromBeaconInfo(
                    new BeaconInfo("00:11:22:33:44:55", BEACON_UUID, 7, 9, 1))), null);
            analytics.putGeofencesAvailable(Collections.singletonList(
                    new GeofenceRegion("fence-1", 48.2, 16.4, 100f, 1)));
            PublishAlarmManager.scheduleJob(app);

            // Three messages are expected: the two events travel together on "sdk/events", and the
            // beacons and the geofences each go as one "sdk/neighborhood" message; the rows count
            // must also reach zero.
            assertTrue(alarmUntil(() -> received.size() >= 3 && rowsLeft() == 0));
        }
        // Checked after the broker has stopped, so a late duplicate would also show up in the
        // count.
        assertEquals(3, received.size());
        // The events keep the order they were recorded in: the init event first, then the trigger.
        EventFactory.Events events = EventFactory.Events.parseFrom(payload("sdk/events", 0));
        assertEquals(2, events.events.length);
        assertTrue(events.events[0].hasInitialise());
        assertEquals("trigger-1", events.events[1].getTrigger().triggerId);
        for (EventFactory.Event event : events.events) {
            assertEquals("com.galvolin.sdk", event.application.id);
            assertEquals("demo", event.application.subdomain);
            assertEquals("device-1", event.device.advertisingId);
            assertEquals(1, event.device.platform);
        }
        NeighborhoodFactory.Neighborhood beacons = NeighborhoodFactory.Neighborhood.parseFrom(payload("sdk/neighborhood", 0));
        AnalyticsBeaconFactory.AnalyticsBeaconParams region = beacons.beaconsMoments[0].beacons[0].beacon.getRegion();
        assertEquals(BEACON_UUID.toString(), region.uuid);
        assertEquals(7, region.major);
        assertEquals(9, region.minor);
        assertEquals(3, beacons.beaconsMoments[0].beacons[0].zone);
        assertEquals("demo", beacons.application.subdomain);
        assertEquals("device-1", beacons.device.advertisingId);
        // Index 1 is the second neighborhood message in arrival order, the one holding the
        // geofence transition.
        NeighborhoodFactory.Neighborhood geofences = NeighborhoodFactory.Neighborhood.parseFrom(payload("sdk/neighborhood", 1));
        AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition transition = geofences.geofenceTransitions[0].transitions[0];
        assertEquals("fence-1", transition.geofence.id);
        assertEquals(100, transition.geofence.geoLocation.radius);
        assertEquals(1, transition.type);
        assertEquals("device-1", geofences.device.advertisingId);
    }

    @Test
    public void withTheBrokerDownRowsStayForTheNextRunOverTls() throws Exception {
        // No broker listens on this port yet, so the first publish attempt has to fail.
        int port = MosquittoBroker.freePort();
        storeEndpoint(port, true);
        new Analytics(app).putTriggerEvent("trigger-2");
        PublishAlarmManager.scheduleJob(app);

        assertTrue(alarmUntil(() -> ShadowLog.getLogsForTag("PublishService").stream()
                .anyMatch(log -> log.msg.startsWith("Connection failed"))));
        // The failed run must leave the trigger event in the database.
        assertEquals(1, rowsLeft());

        // The TLS broker comes up on the port that is already stored in the endpoint, so the next
        // alarm run reaches it without any change to the config.
        try (MosquittoBroker broker = MosquittoBroker.startTls(port, resource("ca.pem"), resource("server.pem"),
                resource("server.key"))) {
            // The test's own client uses the unencrypted client key and an empty password, while
            // the service gets the encrypted key and "secret" from the endpoint.
            subscribe("ssl://127.0.0.1:" + port, SslUtils.getSslSocketFactory(pem("ca.pem"), pem("client.pem"),
                    pem("client.key"), ""));
            // The stored event is sent on a later run and only then deleted.
            assertTrue(alarmUntil(() -> received.size() >= 1 && rowsLeft() == 0));
        }
        EventFactory.Events events = EventFactory.Events.parseFrom(payload("sdk/events", 0));
        assertEquals("trigger-2", events.events[0].getTrigger().triggerId);
    }

    /** Fires the publish alarm and runs the service it starts, as Android would, until the condition holds. */
    private boolean alarmUntil(BooleanSupplier condition) throws Exception {
        // Each round fires alarms, starts every queued service, and then waits up to 500 ms for
        // the condition, for 30 seconds in all.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.fireAlarms();
            // All queued services are drained, and the last PublishService among them is
            // remembered for tearDown.
            for (Service started; (started = AndroidHost.startNextService()) != null; ) {
                if (started instanceof PublishService) {
                    service = (PublishService) started;
                }
            }
            if (AndroidHost.await(condition, 500)) {
                return true;
            }
        }
        return false;
    }

    /** Events and moments still stored. */
    private static int rowsLeft() {
        AnalyticsDatabase db = AnalyticsDatabase.getInstance(AndroidHost.app());
        List<Object> rows = new ArrayList<>();
        // The raw casts let the differently typed rows share one list, which is only counted.
        db.getEvents((List) rows);
        db.getBeaconsRangeMoments((List) rows);
        db.getGeofenceTransitionMoments((List) rows);
        return rows.size();
    }

    /** Stores the endpoints document with the MQTT endpoint as EndpointsDatastore stores it. */
    private void storeEndpoint(int port, boolean secure) throws Exception {
        MqttEndpointFactory.MqttEndpoint mqtt = new MqttEndpointFactory.MqttEndpoint();
        mqtt.uri = "127.0.0.1";
        mqtt.port = port;
        if (secure) {
            // as the backend sends it: quoted, with literal \n
            mqtt.secure = MqttEndpointFactory.MqttEndpoint.SELF_SIGNED_MUTUAL_AUTH;
            // Each line break becomes a literal backslash-n, and the whole PEM is wrapped in
            // double quotes, so the SDK must undo both before using it.
            mqtt.ca = "\"" + pem("ca.pem").replace("\n", "\\n") + "\"";
            mqtt.cert = "\"" + pem("client.pem").replace("\n", "\\n") + "\"";
            mqtt.key = "\"" + pem("client-enc.key").replace("\n", "\\n") + "\"";
            mqtt.properties = new MqttEndpointFactory.MqttEndpoint.MqttProperties();
            mqtt.properties.password = "secret";
            mqtt.properties.connectionTimeout = 10;
            mqtt.properties.keepAliveInterval = 60;
        }
        EndpointFactory.Endpoints endpoints = new EndpointFactory.Endpoints();
        endpoints.endpoints = new EndpointFactory.Endpoint[] {new EndpointFactory.Endpoint().setMqtt(mqtt)};
        // The endpoints file is written as ".endpoints" in the app's private files folder, where
        // the service reads it.
        try (FileOutputStream out = app.openFileOutput(".endpoints", Context.MODE_PRIVATE)) {
            out.write(MessageNano.toByteArray(endpoints));
        }
    }

    private void subscribe(String url, javax.net.SocketFactory socketFactory) throws Exception {
        subscriber = new MqttClient(url, "test-subscriber", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // A null factory keeps the options' default, which is what the plain tcp URL uses.
        options.setSocketFactory(socketFactory);
        subscriber.connect(options);
        // QoS 1 on the wildcard collects every topic under "sdk/" together with its raw payload.
        subscriber.subscribe("sdk/#", 1, (topic, message) -> {
            received.add(new AbstractMap.SimpleEntry<>(topic, message.getPayload()));
        });
    }

    /**
     * Returns the message at the given index among those on one topic, in arrival order; it throws
     * if fewer have arrived.
     */
    private byte[] payload(String topic, int index) {
        List<byte[]> matching = new ArrayList<>();
        for (Map.Entry<String, byte[]> message : received) {
            if (message.getKey().equals(topic)) {
                matching.add(message.getValue());
            }
        }
        return matching.get(index);
    }

    private static File resource(String name) throws Exception {
        // The certificates and keys come from the "ssl" folder on the test classpath.
        return new File(PublishServiceTest.class.getResource("/ssl/" + name).toURI());
    }

    private static String pem(String name) throws Exception {
        return new String(Files.readAllBytes(resource(name).toPath()), "US-ASCII");
    }
}

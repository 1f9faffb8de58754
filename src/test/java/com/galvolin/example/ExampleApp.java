/*
 * Runs the SDK end to end in one Robolectric test. A backend stub serves endpoints and a config, a
 * local MQTT broker receives analytics, and AndroidHost stands in for the device's scanning,
 * geofencing, alarms and service starts. run takes its steps in a fixed order because each depends
 * on the one before. start must finish with the alarms scheduled before sync can fire them. The
 * config must be synced before a beacon or geofence event can match a trigger. Analytics are read
 * only after the events that produce them.
 */
package com.galvolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory.ContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory.TextContentPanel;
import com.galvolin.protobuf.config.action.nano.ActionFactory.Action;
import com.galvolin.protobuf.config.action.nano.BackgroundFactory.Background;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory.ContentAction;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory.ContentContainer;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory.Target;
import com.galvolin.protobuf.config.endpoints.nano.MqttEndpointFactory.MqttEndpoint;
import com.galvolin.protobuf.config.nano.BeaconFactory.Beacon;
import com.galvolin.protobuf.config.nano.ConditionFactory.Condition;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.EndpointFactory.Endpoint;
import com.galvolin.protobuf.config.nano.EndpointFactory.Endpoints;
import com.galvolin.protobuf.config.nano.GeoLocationFactory.GeoLocation;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory.BeaconGroup;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.actions.activity.ActionActivity;
import com.galvolin.sdk.actions.activity.NotificationActivity;
import com.galvolin.sdk.analytics.MosquittoBroker;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.geofencing.GeofenceManagerApi;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.service.BeaconService;
import com.galvolin.sdk.service.GeofencingService;
import com.galvolin.sdk.util.BeaconUtils;
import com.galvolin.sdk.util.SystemUtils;
import com.galvolin.stubs.BackendStub;
import com.google.android.gms.location.Geofence;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example: an app that uses the SDK, on Robolectric as its Android, with AndroidHost playing
 * Android's part. It starts the backend stub and a mosquitto broker, hands the stub a config with
 * a beacon, a geofence, triggers, notifications and an action, initializes the SDK and prints
 * what the SDK does. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Used both in b1's config entry and in the simulated advertisement, so the advertisement
     * matches that beacon.
     */
    public static final UUID BEACON_UUID = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");

    @Test
    public void run() throws Exception {
        Application app = AndroidHost.app();
        // Both the stub and the broker are closed when the try block ends, even when a step
        // throws.
        try (BackendStub backend = new BackendStub();
             MosquittoBroker broker = MosquittoBroker.start(MosquittoBroker.freePort())) {
            Endpoints endpoints = backend.endpoints();
            MqttEndpoint mqtt = new MqttEndpoint();
            mqtt.uri = "127.0.0.1";
            mqtt.port = broker.port;
            // The stub's endpoint list gains one entry pointing at the broker opened here, on its
            // actual port.
            endpoints.endpoints = append(endpoints.endpoints, new Endpoint().setMqtt(mqtt));
            // The subdomain and key given here are the same values that settings sets.
            backend.put("demo", "key", endpoints, config());

            start(settings(backend));
            print("endpoints fetched: " + EndpointsDatastore.load(app).endpoints.length + " endpoints");
            print("config synced: result " + sync() + ", triggers "
                    + BeaconDatabase.getInstance(app).getTriggersIds());
            // Scanning counts as active when any scan callback is registered on the shadow LE
            // scanner.
            print("beacon region registered: scanning "
                    + !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

            // The app is in the background when the configured beacon comes near.
            AndroidHost.setForeground(false);
            // Advertises b1's UUID, major 1 and minor 1, with -59 passed both into the ad data and
            // as the signal strength.
            AndroidHost.advertise(BeaconUtils.createAdData(BEACON_UUID, 1, 1, -59), -59);
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Two notifications are awaited because t1 lists both n1 and n2. n1's notification is
            // then picked out by its text rather than by posting order.
            AndroidHost.await(() -> shadowOf(notifications).size() == 2, 5000);
            Notification posted = shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> "Hello from n1".contentEquals(shadowOf(n).getContentText())).findFirst().get();
            print("trigger fired, notification posted: " + shadowOf(posted).getContentText());
            // The saved intent is what n1 launches when tapped, and its data is n1's target URL.
            // The action activity is built directly from it.
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            ActionActivity action = Robolectric.buildActivity(ActionActivity.class, tap).setup().get();
            print("tapped, " + tap.getData() + " shows: " + texts(action.findViewById(android.R.id.content)));

            // The app is in front when its user walks into the store's geofence.
            AndroidHost.setForeground(true);
            // The first stored geofence is passed to the simulated transition; config holds only
            // one location, the store's.
            AndroidHost.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER,
                    BeaconDatabase.getInstance(app).getGeofences().get(0));
            // With the app in front, the trigger's result is read as a started activity, and its
            // intent builds NotificationActivity.
            Intent shown = shadowOf(app).getNextStartedActivity();
            NotificationActivity inApp = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            print("geofence entered, NotificationActivity shows: "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs anything the click queued, so the activity the dialog
            // starts is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            print("OK opens " + shadowOf(inApp).getNextStartedActivity().getData());

            List<String> topics = new CopyOnWriteArrayList<>();
            // A separate subscriber on the same broker collects every topic under sdk, so
            // publishes are observed from outside the SDK.
            MqttClient subscriber = new MqttClient(broker.url(), "example", new MemoryPersistence());
            subscriber.connect();
            subscriber.subscribe("sdk/#", (topic, message) -> topics.add(topic));
            // Up to 20 rounds of firing alarms and starting services, each waiting up to 500 ms,
            // stop as soon as two topics have arrived. The list is copy-on-write because the MQTT
            // callback thread adds to it while this thread reads its size.
            for (int i = 0; i < 20 && topics.size() < 2; i++) {
                AndroidHost.fireAlarms();
                AndroidHost.startServices();
                AndroidHost.await(() -> topics.size() >= 2, 500);
            }
            print("analytics published to " + topics);
            subscriber.disconnect();
            subscriber.close();
        }
    }

    /** The settings an app passes to Galvolin.initialize, pointing at the backend stub. */
    public static ServiceSettings settings(BackendStub backend) {
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        settings.apiKey = "key";
        settings.endpointsUrl = backend.endpointsUrl();
        // A platform drawable, so the notification icon needs no app resource.
        settings.notificationIcon = android.R.drawable.star_on;
        return settings;
    }

    /**
     * The app calls Galvolin.initialize; Android's part: a device with Bluetooth LE, an id and a
     * notification sound,
     * the SDK's services created, started and bound. Returns once the SDK has scheduled its alarms.
     */
    public static void start(ServiceSettings settings) throws Exception {
        Application app = AndroidHost.app();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        AndroidHost.enableBluetoothLe();
        AndroidHost.enableNotificationSound();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Services are made bindable before initialize runs, since initialize is what starts and
        // binds them.
        AndroidHost.bindable(BeaconService.class, BeaconManagerApi.class.getName());
        AndroidHost.bindable(GeofencingService.class, GeofenceManagerApi.class.getName());
        AndroidHost.bindable(MqttService.class);
        Galvolin.initialize(app, settings);
        // initialize requests a service start. Waiting for it and then starting it lets the
        // service run here, and the method returns only once two alarms are scheduled.
        AndroidHost.await(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        AndroidHost.startNextService();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        AndroidHost.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2, 10000);
    }

    /**
     * The sync alarm goes off and the services it starts run; returns the sync's result once
     * SyncService has stopped itself.
     */
    public static int sync() throws Exception {
        // A value of -1 means no completion broadcast has arrived yet; the wait below needs zero
        // or more.
        AtomicInteger result = new AtomicInteger(-1);
        // The receiver is registered before the alarms fire, so a completion broadcast sent during
        // the sync cannot be missed.
        AndroidHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1));
            }
        }, new IntentFilter(SyncService.ACTION_COMPLETED));
        AndroidHost.fireAlarms();
        AndroidHost.startServices();
        // The wait covers both the broadcast and the service stopping, so callers read the
        // database only after SyncService has finished.
        AndroidHost.await(() -> result.get() >= 0
                && !SystemUtils.isServiceRunning(AndroidHost.app(), SyncService.class), 10000);
        return result.get();
    }

    /**
     * Beacon b1 in group "store", which has a location and lies in group "city". Coming near b1
     * fires t1 (notifications n1, n2); entering the store fires t3 of "city" (n2), then t2 of the
     * store (n1). n1 opens action a1.
     */
    public static Config config() {
        Beacon beacon = new Beacon();
        beacon.id = "b1";
        beacon.uuid = BEACON_UUID.toString();
        beacon.major = 1;
        beacon.minor = 1;
        BeaconGroup store = new BeaconGroup();
        store.id = "store";
        store.beacons = new Beacon[]{beacon};
        store.location = new GeoLocation();
        store.location.latitude = 46.05;
        store.location.longitude = 14.5;
        store.location.radius = 100;
        Config config = new Config();
        config.marker = "m1";
        config.structure = new BeaconGroup();
        config.structure.id = "city";
        config.structure.groups = new BeaconGroup[]{store};
        // Arguments are id, source id, source type, zone and the notifications to fire. b1 uses
        // type 2 with zone 2, and the two groups use type 1 with zone 0.
        config.triggers = new Trigger[]{trigger("t1", "b1", 2, 2, "n1", "n2"),
                trigger("t2", "store", 1, 0, "n1"), trigger("t3", "city", 1, 0, "n2")};
        config.notifications = new NotificationFactory.Notification[]{
                notification("n1", "galvolin-demo://action/a1"), notification("n2", "https://example.org/n2")};
        TextContentPanel text = new TextContentPanel();
        text.text = "Welcome to the store";
        ContentAction content = new ContentAction();
        // The single action shows one text panel, and texts reads that panel back after the tap.
        content.contents = new ContentPanel[]{new ContentPanel().setText(text)};
        config.actions = new Action[]{new Action().setContent(content)};
        config.actions[0].id = "a1";
        // The default container gets a black action background and a white content background.
        config.defaultContainer = new ContentContainer();
        config.defaultContainer.actionBackground = new Background();
        config.defaultContainer.actionBackground.color = "#000000";
        config.defaultContainer.contentBackground = new Background();
        config.defaultContainer.contentBackground.color = "#FFFFFF";
        return config;
    }

    private static Trigger trigger(String id, String sourceId, int sourceType, int zone, String... notifications) {
        Trigger trigger = new Trigger();
        trigger.id = id;
        trigger.condition = new Condition();
        trigger.condition.sourceId = sourceId;
        trigger.condition.sourceType = sourceType;
        trigger.condition.direction = 1;
        trigger.condition.zone = zone;
        trigger.triggeredNotifications = notifications;
        return trigger;
    }

    private static NotificationFactory.Notification notification(String id, String url) {
        NotificationFactory.Notification notification = new NotificationFactory.Notification();
        notification.id = id;
        notification.localText = "Hello from " + id;
        // Local and in-app texts are equal, so the same line appears whether a notification or the
        // dialog shows it.
        notification.inAppText = notification.localText;
        notification.onTap = new Target();
        notification.onTap.androidUrl = url;
        return notification;
    }

    private static Endpoint[] append(Endpoint[] endpoints, Endpoint endpoint) {
        // Copies into a new array one slot longer, leaving the original unchanged; the caller
        // stores the result in place of it.
        Endpoint[] all = java.util.Arrays.copyOf(endpoints, endpoints.length + 1);
        all[endpoints.length] = endpoint;
        return all;
    }

    /**
     * Walks the view tree depth first and joins every TextView's text with no separator; other
     * leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static void print(String line) {
        // The prefix marks the example's own lines among test and SDK output.
        System.out.println("[example] " + line);
    }
}

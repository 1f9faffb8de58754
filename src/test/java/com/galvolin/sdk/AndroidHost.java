/*
 * Stands in for the Android system in Robolectric tests of the SDK. Services live in a class-level
 * map keyed by class. services() clears that map whenever RuntimeEnvironment hands out a new
 * Application, so one test never sees another's instances. startNextService takes queued start
 * intents from the shadow application, creates or reuses the service, marks it running in the
 * shadow ActivityManager and idles the main looper. Each idle then destroys the services that were
 * stopped, keeping the map and the running list in step. fireAlarms and await both rely on idle,
 * so looper work, service stops and alarm replacements settle before anything is checked.
 */
package com.galvolin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.geofencing.GeofencingUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the SDK under Robolectric: creates the services that the SDK starts
 * or binds, registers their binders for the bind intents, keeps the activity manager's lists of
 * running services and processes, fires alarms, delivers Bluetooth LE advertisements and
 * geofence transitions, and runs the main looper.
 */
public final class AndroidHost {

    /**
     * Holds at most one live instance per class, as Android keeps one per component. Entries leave
     * only through destroyStopped, or all at once when services() sees a new application.
     */
    private static final Map<Class<? extends Service>, Service> sServices = new HashMap<>();
    /**
     * The application that sServices belongs to. services() compares it by identity to notice that
     * a new test has started.
     */
    private static Application sServicesApp;

    private AndroidHost() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Reports Bluetooth LE, as a device with it would. */
    public static void enableBluetoothLe() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Gives the device a notification sound, as devices have. */
    public static void enableNotificationSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Creates the service and registers its binder for the bind intents of its component with
     * each given action, and for any bind intent that no other registration matches.
     */
    public static <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        // Built without a start intent and stored, so startNextService reuses this instance rather
        // than creating a second one when the SDK also starts the service.
        T service = Robolectric.buildService(serviceClass).create().get();
        services().put(serviceClass, service);
        ComponentName component = new ComponentName(app(), serviceClass);
        // onBind runs once, here, and the same binder is handed to every matching bindService call
        // afterwards, so all clients share it.
        IBinder binder = service.onBind(new Intent(app(), serviceClass));
        shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        for (String action : actions) {
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app(), serviceClass).setAction(action), component, binder);
        }
        return service;
    }

    /**
     * Destroys the stopped services (see destroyStopped), then delivers the next intent of
     * startService (or bindService) to its service, created the first time, as Android does;
     * null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static Service startNextService() throws ClassNotFoundException {
        // Runs first so a service stopped since the last call is destroyed and dropped from the
        // map. Otherwise a new start intent for that class would reach the destroyed instance
        // instead of a fresh one.
        destroyStopped();
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The class is resolved from the intent's component, so only explicit intents can be
        // delivered here.
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = services().get(serviceClass);
        if (service == null) {
            // Only on the first start of this class. Later starts reuse the stored instance, so
            // onCreate runs once per lifetime, as on a device.
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services().put(serviceClass, service);
        }
        // Every delivery passes flags 0 and start id 1; the start id does not count up across
        // calls.
        service.onStartCommand(intent, 0, 1);
        markRunning(serviceClass, true);
        // Runs what the service posted to the main looper and destroys it if it stopped itself
        // meanwhile. The returned service may therefore already be destroyed.
        idle();
        return service;
    }

    /**
     * Destroys the services that stopService stopped or that stopped themselves (an IntentService
     * once it has handled its intent), and lists them as no longer running, as Android does.
     */
    private static void destroyStopped() {
        // Holds class names, because each stop intent carries a component, not a class object.
        // They are compared with the map keys by getName.
        Set<String> stopped = new HashSet<>();
        // Drains the shadow's stop queue, so each stop intent is handled only once.
        for (Intent stop; (stop = shadowOf(app()).getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getClassName());
        }
        // Iterates over a copy of the entries so they can be removed from the map inside the loop
        // without a ConcurrentModificationException.
        for (Map.Entry<Class<? extends Service>, Service> entry : new ArrayList<>(services().entrySet())) {
            if (stopped.contains(entry.getKey().getName()) || shadowOf(entry.getValue()).isStoppedBySelf()) {
                services().remove(entry.getKey());
                // Each entry is visited once, so a service that was both stopped and self-stopped
                // gets a single onDestroy.
                entry.getValue().onDestroy();
                markRunning(entry.getKey(), false);
            }
        }
    }

    /** Runs the main looper, then destroys the services stopped meanwhile. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Comes after the looper run so that services calling stopSelf in a posted task are
        // destroyed within the same call.
        destroyStopped();
    }

    /** Runs every pending startService intent; see startNextService. */
    public static void startServices() throws ClassNotFoundException {
        // Ends when no start intent is queued. Services started from another service's
        // onStartCommand or during its idle are queued behind it and picked up by later passes.
        while (startNextService() != null) {
            // next one
        }
    }

    /** The services created for this test's app. */
    private static Map<Class<? extends Service>, Service> services() {
        // Compared by identity: Robolectric gives each test a new Application, and the previous
        // test's services must not carry over into it.
        if (sServicesApp != app()) {
            sServicesApp = app();
            sServices.clear();
        }
        return sServices;
    }

    /** Adds the service to, or removes it from, what ActivityManager reports as running. */
    public static void markRunning(Class<? extends Service> serviceClass, boolean running) {
        ActivityManager am = app().getSystemService(ActivityManager.class);
        // Works on a copy of the current list and sets the whole list back at the end, so the
        // other services' entries survive. Integer.MAX_VALUE asks for all of them.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>(am.getRunningServices(Integer.MAX_VALUE));
        // Removing first leaves at most one entry per class. Marking a service running twice does
        // not duplicate it, and marking it not running just leaves it out.
        services.removeIf(info -> info.service.getClassName().equals(serviceClass.getName()));
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), serviceClass);
            services.add(info);
        }
        shadowOf(am).setServices(services);
    }

    /**
     * Fires every scheduled alarm once, as AlarmManager does when they are due; one re-scheduled
     * meanwhile (cancelled and set again) goes off as its replacement.
     */
    public static void fireAlarms() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // fire looks the alarm up again by its PendingIntent, because firing an earlier alarm
            // can cancel and reschedule a later one. await retries for up to one second and its
            // false result is ignored, so an alarm that never fires does not fail here.
            await(() -> fire(alarms, alarm.operation), 1000);
        }
        idle();
    }

    /** Fires the alarm now scheduled for the operation; false when there is none or it was just replaced. */
    private static boolean fire(ShadowAlarmManager alarms, PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches by PendingIntent equality, so a replacement set with an equal PendingIntent
            // is found in place of the original entry.
            if (operation.equals(alarm.operation)) {
                try {
                    alarms.fireAlarm(alarm);
                    return true;
                } catch (IllegalArgumentException replaced) {
                    // Returning false makes await idle and try again; a later pass finds the
                    // replacement and fires that instead.
                    return false;
                }
            }
        }
        return false;
    }

    /** Hands every registered Bluetooth LE scan callback an advertisement, as the Bluetooth stack does. */
    public static void advertise(byte[] adData, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every call uses the same remote device, so all advertisements appear to come from one
        // device; the timestamp is 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(adData), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Called synchronously on each callback. Any work the SDK starts from it has to be
            // awaited by the test.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Sends the geofence transition as Play services does: a broadcast for the SDK's pending intent. */
    public static void geofenceTransition(int transition, GeofenceRegion region) {
        // Each entry of the geofence list extra is the marshalled bytes of one parcelled geofence.
        // recycle comes only after marshall has returned the bytes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) GeofencingUtils.createGeofence(region)).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        // Addressed by action only, not by component, so it reaches whichever receiver the SDK
        // registered for this action. The looper run afterwards delivers it.
        app().sendBroadcast(new Intent(".geofencing.ACTION_RECEIVE_GEOFENCE")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
        // Runs the looper directly rather than calling idle, so stopped services are not destroyed
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the app's process in front of the user or behind, as ActivityManager reports it. */
    public static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        // Any importance other than foreground counts as behind here. setProcesses replaces the
        // whole list, so only this one process is reported.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Runs the main looper until the condition holds, at most for the given time. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Uses a wall-clock deadline. The condition is checked at least once even with a timeout
        // of 0. With a condition that is always false, such as await(() -> false, 300), the call
        // just idles for about 300 ms and returns false.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Pausing between passes gives work on other threads time to finish and post back to
            // the main looper.
            Thread.sleep(20);
        }
    }
}

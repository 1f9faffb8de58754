package com.galvolin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the SDK under Robolectric: creates the services that the SDK starts
 * or binds, registers their binders for the bind intents, keeps the activity manager's list of
 * running services, and runs the main looper.
 */
public final class AndroidHost {

    private AndroidHost() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Reports Bluetooth LE, as a device with it would. */
    public static void enableBluetoothLe() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Creates the service and registers its binder for the bind intents of its component with
     * each given action, and for any bind intent that no other registration matches.
     */
    public static <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName component = new ComponentName(app(), serviceClass);
        IBinder binder = service.onBind(new Intent(app(), serviceClass));
        shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        for (String action : actions) {
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app(), serviceClass).setAction(action), component, binder);
        }
        return service;
    }

    /** Creates and starts the service of the next startService intent; null when there is none. */
    @SuppressWarnings("unchecked")
    public static Service startNextService() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        markRunning(serviceClass, true);
        return service;
    }

    /** Adds the service to, or removes it from, what ActivityManager reports as running. */
    public static void markRunning(Class<? extends Service> serviceClass, boolean running) {
        ActivityManager am = app().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>(am.getRunningServices(Integer.MAX_VALUE));
        services.removeIf(info -> info.service.getClassName().equals(serviceClass.getName()));
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), serviceClass);
            services.add(info);
        }
        shadowOf(am).setServices(services);
    }

    /** Runs the main looper until the condition holds, at most for the given time. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}

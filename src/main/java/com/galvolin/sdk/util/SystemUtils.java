/*
 * Device and process queries built on Android system services and Google Play services. They cover
 * an identifier that prefers the advertising id and falls back to the ANDROID_ID secure setting,
 * the size of the default display, and whether this app's process or a given service class is
 * currently running. Every method is static, keeps no state, and reads afresh from the supplied
 * Context on each call.
 */
package com.galvolin.sdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;

public class SystemUtils {

    private static final String TAG = "SystemUtils";

    @NonNull
    public static String getUniqueId(@NonNull Context context) {
        // getAdvertisingId returns null after any of its four caught failures, such as being
        // called on the main thread, and a null leads to the ANDROID_ID fallback.
        String advertisingId = getAdvertisingId(context);
        if (advertisingId != null) {
            return advertisingId;
        }
        return getAndroidId(context);
    }

    /**
     * Get Android unique id
     * @param context
     * @return
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get Google advertising id
     * @param context
     * @return
     */
    @Nullable
    public static String getAdvertisingId(@NonNull Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            // This call contacts Google Play services and blocks. On the main thread it throws
            // IllegalStateException, which is caught below and turns the result into null.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Log.e(TAG, "Unrecoverable error connecting to Google Play services. " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot be called on main thread. " + e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Google Play services is not available entirely. " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Encountered a recoverable error connecting to Google Play services. " + e.getMessage());
        }
        // idInfo stays null when any exception was caught.
        return (idInfo != null) ? idInfo.getId() : null;
    }

    /**
     * Get device screen width and height
     * @param context
     * @return
     */
    public static Point getScreenSize(@NonNull final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point point = new Point();
        // getSize writes the display width into x and the height into y, in pixels.
        display.getSize(point);
        return point;
    }

    /**
     * Check if application is in foreground or not
     * @param context
     * @return
     */
    public static boolean isAppInForeground(@NonNull final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        final String packageName = context.getPackageName();
        ActivityManager.RunningAppProcessInfo currentAppProcess = null;
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches on the process name, which equals the package name for the app's default
            // process.
            if (process.processName.equals(packageName)) {
                currentAppProcess = process;
                break;
            }
        }
        // Only IMPORTANCE_FOREGROUND counts. Any lower importance returns false, and so does the
        // case where no process matched.
        return currentAppProcess != null && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == currentAppProcess.importance;
    }

    /**
     * Check is service running or not
     * @param context
     * @return
     */
    public static boolean isServiceRunning(@NonNull Context context, @NonNull Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service the system will report. Recent Android
        // releases report only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so a class with the same simple name in
            // another package does not match.
            if (serviceClass.getName().equals(service.service.getClassName()) ) {
                return true;
            }
        }
        return false;
    }

}

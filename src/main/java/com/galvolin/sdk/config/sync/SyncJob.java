/*
 * Fetches the configuration and imports it through ConfigImporter, then reports RES_FAILED,
 * RES_NOT_MODIFIED or RES_SUCCEEDED. The source is the fake one when BuildConfig.USE_FAKE_CONFIG
 * is set and the config endpoint otherwise. The marker that ConfigImporter returns is kept in the
 * default shared preferences under config_marker. The stored marker, empty before the first
 * success, is passed with each fetch and compared with the new one.
 */
package com.galvolin.sdk.config.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.BuildConfig;
import com.galvolin.sdk.config.connection.ConfigConnection;
import com.galvolin.sdk.config.connection.FakeConfigConnection;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.galvolin.sdk.config.datastore.EndpointsHelper;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class SyncJob {

    private static final String TAG = "SyncJob";
    private static final int TIMEOUT_MILLIS = 60 * 1000;
    private static final String PREF_CONFIG_MARKER = "config_marker";
    public static final int RES_FAILED = 0;
    public static final int RES_NOT_MODIFIED = 1;
    public static final int RES_SUCCEEDED = 2;

    /**
     * Resolves the base and config endpoints from the endpoint set. Any IllegalArgumentException
     * caught here comes from that lookup, because the inner execute catches its own exceptions,
     * and it becomes RES_FAILED.
     */
    public static int execute(@NonNull Context context, @NonNull EndpointFactory.Endpoints endpoints, @NonNull String subdomain, @NonNull String apikey, @NonNull Locale locale) {
        try {
            HttpEndpointFactory.HttpEndpoint base = EndpointsHelper.getBaseEndpoint(endpoints);
            HttpEndpointFactory.HttpEndpoint config = EndpointsHelper.getConfigEndpoint(endpoints);
            return execute(context, base, config, subdomain, apikey, locale);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to synchronize configuration. " + e.getMessage());
            return RES_FAILED;
        }
    }

    public static int execute(@NonNull Context context, @NonNull HttpEndpointFactory.HttpEndpoint baseEndpoint, @NonNull HttpEndpointFactory.HttpEndpoint configEndpoint,
                              @NonNull String subdomain, @NonNull String apikey, @NonNull Locale locale) {
        Log.d(TAG, "execute");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String curMarker = preferences.getString(PREF_CONFIG_MARKER, "");
        InputStream inputStream = null;
        try {
            if (BuildConfig.USE_FAKE_CONFIG) {
                inputStream = FakeConfigConnection.getStream(subdomain, apikey);
            } else {
                inputStream = ConfigConnection.getStream(baseEndpoint, configEndpoint, subdomain, apikey, locale, curMarker, TIMEOUT_MILLIS);
            }
            if (inputStream == null) {
                throw new Exception("Config stream is null");
            }
            byte[] data = IOUtils.toByteArray(inputStream);
            // The import runs before the marker check, so an unchanged configuration is still
            // imported; only the stored marker is left as it was.
            String configMarker = ConfigImporter.importConfig(context, data);
            // A null marker counts as a failed import and leaves the stored marker unchanged, so
            // the next run passes the old marker again.
            if (configMarker == null) {
                throw new Exception("Invalid configuration");
            } else if (configMarker.equals(curMarker)) {
                // config not changed no need to persist
                return RES_NOT_MODIFIED;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_CONFIG_MARKER, configMarker);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            return RES_SUCCEEDED;
        } catch (Exception e) {
            Log.e(TAG, "Failed to synchronize configuration. " + e.getMessage());
            return RES_FAILED;
        } finally {
            // Runs on every path, including when the stream is null.
            IOUtils.closeQuietly(inputStream);
        }
    }
}

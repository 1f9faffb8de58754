/*
 * Opens a stream to the configuration service over HTTP. The overloads that take an Endpoints
 * object resolve the base and config endpoints through EndpointsHelper and forward to the matching
 * HttpEndpoint overload. The overloads without a timeout pass 0. The last overload builds the URL
 * from a template, appends the optional hash and sends the API key as a header through the
 * inherited get. Every caught failure becomes a log line and a null result, so callers must check
 * for null.
 */
package com.galvolin.sdk.config.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory.HttpEndpoint;
import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.config.datastore.EndpointsHelper;
import com.galvolin.sdk.network.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ConfigConnection extends HttpConnection {

    private static final String TAG = "ConfigConnection";

    /**
     * Placeholders in the config URL template, replaced by the platform name and the locale text
     * when a request is built.
     */
    private static final String PLATFORM_KEY = ":platform";
    private static final String PLATFORM_VALUE = "android";
    private static final String LOCALE_KEY = ":language";

    @Nullable
    public static InputStream getStream(@NonNull EndpointFactory.Endpoints endpoints,
                                        @NonNull String subdomain,
                                        @NonNull String apikey,
                                        @NonNull Locale locale,
                                        @Nullable String hash) {
        InputStream in = null;
        try {
            HttpEndpoint base = EndpointsHelper.getBaseEndpoint(endpoints);
            HttpEndpoint config = EndpointsHelper.getConfigEndpoint(endpoints);
            in = getStream(base, config, subdomain, apikey, locale, hash);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }
        return in;
    }

    @Nullable
    public static InputStream getStream(@NonNull HttpEndpoint base,
                                        @NonNull HttpEndpoint config,
                                        @NonNull String subdomain,
                                        @NonNull String apikey,
                                        @NonNull Locale locale,
                                        @Nullable String hash) {
        // Forwards with a timeout of 0, which reaches HttpConnection.get unchanged.
        return getStream(base, config, subdomain, apikey, locale, hash, 0);
    }

    @Nullable
    public static InputStream getStream(@NonNull EndpointFactory.Endpoints endpoints,
                                        @NonNull String subdomain,
                                        @NonNull String apikey,
                                        @NonNull Locale locale,
                                        @Nullable String hash,
                                        int timeout) {
        InputStream in = null;
        try {
            HttpEndpoint base = EndpointsHelper.getBaseEndpoint(endpoints);
            HttpEndpoint config = EndpointsHelper.getConfigEndpoint(endpoints);
            in = getStream(base, config, subdomain, apikey, locale, hash, timeout);
        } catch (IllegalArgumentException e) {
            // Same handling as the overload above: a failure to resolve endpoints is logged, and
            // in stays null.
            Log.e(TAG, e.getMessage());
        }
        return in;
    }

    @Nullable
    public static InputStream getStream(@NonNull HttpEndpoint base,
                                        @NonNull HttpEndpoint config,
                                        @NonNull String subdomain,
                                        @NonNull String apikey,
                                        @NonNull Locale locale,
                                        @Nullable String hash,
                                        int timeout) {
        try {
            String url = EndpointsHelper.getConfigUrl(base, config)
                    .replace("http://", "http://" + subdomain + ".")
                    .replace("https://", "https://" + subdomain + ".")
                    .replace(PLATFORM_KEY, PLATFORM_VALUE)
                    .replace(LOCALE_KEY, locale.toString());

            // A null or empty hash leaves the URL as it is; otherwise the hash becomes one more
            // path segment at the end.
            if (hash != null && !hash.isEmpty()) {
                url += "/" + hash;
            }

            // Passed to get as a two-element array: the header name PublicApiKey, then the key.
            String[] headers = {"PublicApiKey", apikey};
            return get(new URL(url), headers, timeout);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid server url. " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Failed to get stream. " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // Catches the IllegalArgumentException that getConfigUrl may throw and logs it as
            // invalid endpoints.
            Log.e(TAG, "Invalid endpoints. " + e.getMessage());
        }
        // Reached only after a logged failure, since a successful get returns above.
        return null;
    }
}

/*
 * Sends HTTP GET or POST requests through HttpURLConnection and hands back the response body
 * stream. Every overload funnels into the four-argument request, passing a timeout of 0 when none
 * is given.
 */
package com.galvolin.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {


    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    @Nullable
    protected static InputStream get(@NonNull URL url, String[] headers) throws IOException {
        return get(url, headers, 0);
    }

    @Nullable
    protected static InputStream get(@NonNull URL url, String[] headers, int timeout) throws IOException {
        return request(url, METHOD_GET, headers, timeout);
    }

    @Nullable
    protected static InputStream post(@NonNull URL url, String[] headers) throws IOException {
        return post(url, headers, 0);
    }

    @Nullable
    protected static InputStream post(@NonNull URL url, String[] headers, int timeout) throws IOException {
        return request(url, METHOD_POST, headers, timeout);
    }

    @Nullable
    protected static InputStream request(@NonNull URL url, @NonNull String method, String[] headers) throws IOException {
        return request(url, method, headers, 0);
    }

    @Nullable
    protected static InputStream request(@NonNull URL url, @NonNull String method, String[] headers, int timeout) throws IOException {

        // No body is written, so a POST carries only headers.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // The timeout is in milliseconds and applies to both connecting and reading; 0 or below
        // leaves the connection's defaults.
        if (timeout > 0) {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
        }

        conn.setRequestMethod(method);

        if (headers != null) {
            // headers is a flat key/value array, so {"Accept", "text/plain"} sets one header. An
            // odd trailing element is ignored: length 5 gives 2 headers.
            for (int i = 0; i < headers.length / 2; i++) {
                conn.setRequestProperty(headers[i * 2], headers[(i * 2) + 1]);
            }
        }

        conn.setAllowUserInteraction(false);
        conn.setUseCaches(false);

        // Opening the stream sends the request, and a status of 400 or above surfaces here as an
        // IOException. The caller must close the returned stream.
        return conn.getInputStream();
    }
}

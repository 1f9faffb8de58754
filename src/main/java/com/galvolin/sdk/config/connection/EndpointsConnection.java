/*
 * Fetches the endpoints document: it fills the subdomain into a format-string URL and requests it
 * with the API key header. Failures are logged and give null.
 */
package com.galvolin.sdk.config.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.network.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class EndpointsConnection extends HttpConnection {

	private static final String TAG = "EndpointsConnection";

	@Nullable
	public static InputStream getStream(@NonNull String url,
										@NonNull String subdomain,
										@NonNull String apikey) {
		// Forwards with a timeout of 0, which HttpConnection.get receives unchanged.
		return getStream(url, subdomain, apikey, 0);
	}

	@Nullable
	public static InputStream getStream(@NonNull String url,
										@NonNull String subdomain,
										@NonNull String apikey,
										int timeout) {
		InputStream in = null;
		try {
			// url is a format pattern: with %s in the host, subdomain acme fills that slot, while
			// a pattern with no format specifier comes back unchanged and the subdomain is
			// ignored.
			url = String.format(Locale.US, url, subdomain);
			String[] headers = {"PublicApiKey", apikey};
			in = get(new URL(url), headers, timeout);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid server url. " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Failed to get stream. " + e.getMessage());
		}
		// Null when the URL was malformed or the request failed; both cases are logged above.
		return in;
	}
}

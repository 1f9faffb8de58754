package com.galvolin.sdk.config.datastore;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.config.connection.EndpointsConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A util class to get Endpoints from application internal storage.
 */
public class EndpointsDatastore {
	private static final String TAG = "EndpointsDatastore";

	private static final int REFRESH_TIMEOUT = 10000;
	private static final String ENDPOINTS_FILE_NAME = ".endpoints";

	/**
	 * Asynchronously refreshes device applications endpoints configuration.
	 *
	 * @param context Application context.
	 * @param listener Callback used to announce completion status.
	 */
	public static void refresh(@NonNull Context context, @Nullable EndpointsDatastore.RefreshListener listener) {
		Log.d(TAG, "refresh");
		// Each call starts a new thread. The listener is called on that thread, not on the
		// caller's.
		Thread thread = new Thread(new RefreshRunnable(context, listener));
		thread.start();
	}

	/**
	 * Gets the Endpoints protobuf schema from application internal storage.
	 *
	 * @param context Application context.
	 *
	 * @return Schema containing Endpoints protobuf.
	 *
	 * @throws java.io.IOException (EOFException) Cannot read protobuf message.
	 * @throws java.io.FileNotFoundException Configuration file not found in applications internal storage.
	 */
	@NonNull
	public static synchronized EndpointFactory.Endpoints load(@NonNull Context context) throws IOException {
		Log.d(TAG, "load");
		// Throws FileNotFoundException until a refresh has stored the file at least once.
		FileInputStream fis = context.openFileInput(ENDPOINTS_FILE_NAME);
		byte[] configBytes = IOUtils.toByteArray(fis);
		fis.close();
		return EndpointFactory.Endpoints.parseFrom(configBytes);
	}

	/**
	 * Checks if configuration file exists in applications internal storage.
	 *
	 * @param context Application context.
	 *
	 * @return True if configuration file exists, false otherwise.
	 */
	public static synchronized boolean hasEndpoints(@NonNull Context context) {
		File file = context.getFileStreamPath(ENDPOINTS_FILE_NAME);
		return file.exists();
	}

	/**
	 * Stores Endpoints protobuf into application internal storage.
	 *
	 * @param context Application context.
	 * @param endpoints Endpoints protobuf schema binary.
	 *
	 * @throws java.io.IOException Cannot write to internal storage.
	 */
	private static synchronized void store(@NonNull Context context, @NonNull byte[] endpoints) throws IOException {
		Log.d(TAG, "store");
		// MODE_PRIVATE truncates the file, so each refresh replaces the whole stored message.
		FileOutputStream outputStream = context.openFileOutput(ENDPOINTS_FILE_NAME, Context.MODE_PRIVATE);
		try {
			outputStream.write(endpoints);
		} finally {
			outputStream.close();
		}
	}

	/**
	 * A callback interface used to announce completion status of async configuration refresh.
	 */
	public interface RefreshListener {

		/**
		 * Triggered upon completion of async configuration refresh.
		 *
		 * @param isSuccessful True if refresh was successful, false otherwise.
		 */
		void onEndpointsRefreshCompleted(boolean isSuccessful);
	}

	/**
	 * A runnable task executed in a separate thread.
	 */
	private static class RefreshRunnable implements Runnable {
		private final Context mContext;
		private final EndpointsDatastore.RefreshListener mListener;

		/**
		 * Constructor. Required parameters should not be null.
		 *
		 * @param context Application context.
		 * @param listener Optional callback used to announce completion status.
		 */
		public RefreshRunnable(@NonNull Context context, @Nullable EndpointsDatastore.RefreshListener listener) {
			mContext = context;
			mListener = listener;
		}

		@Override
		public void run() {
			try {
				ServiceSettings serviceSettings = ServiceSettings.load(mContext);
				String endpointsUrl = serviceSettings.endpointsUrl;
				// The fallback URL keeps a %s placeholder; the subdomain is passed separately to
				// getStream.
				if ((endpointsUrl == null) || (endpointsUrl.length() == 0)) {
					endpointsUrl = "https://%s.backend.example/api/v1/config/android/endpoints";
				}

				InputStream endpointsStream = EndpointsConnection.getStream(endpointsUrl, serviceSettings.subdomain, serviceSettings.apiKey, REFRESH_TIMEOUT);
				if (endpointsStream != null) {
					byte[] endpointsBytes = IOUtils.toByteArray(endpointsStream);
					endpointsStream.close();
					EndpointsDatastore.store(mContext, endpointsBytes);

					if (mListener != null) {
						mListener.onEndpointsRefreshCompleted(true);
					}
				} else {
					// Thrown so that a null stream takes the same path as any other failure and
					// the listener receives false.
					throw new IOException("Could not get endpoints stream.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to download endpoints configuration. " + e.getMessage());
				if (mListener != null) {
					mListener.onEndpointsRefreshCompleted(false);
				}
			}
		}
	}
}

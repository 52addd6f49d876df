/*
 * Lazily creates one checker per process, bound to the application context, which reports whether
 * the active network is connected.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {

	private static NetworkChecker instance;

	private final ConnectivityManager connectivity;

	private NetworkChecker(Context appContext) {
		// The application context outlives any Activity or Service that calls getInstance.
		this.connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NetworkChecker getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkChecker(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isConnected() {
		final NetworkInfo active = this.connectivity.getActiveNetworkInfo();
		// No active network yields null, which is reported as not connected.
		return active != null && active.isConnected();
	}
}

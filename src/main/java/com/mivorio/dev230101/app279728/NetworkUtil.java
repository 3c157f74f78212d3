/*
 * Reads the active network from the system ConnectivityManager through the application context.
 * Both checks give false when there is no active network.
 */
package com.mivorio.dev230101.app279728;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	private NetworkUtil() {
	}

	/** A network is connected. */
	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** A network is connected or connecting. */
	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnectedOrConnecting();
	}

	private static NetworkInfo activeNetwork() {
		// Needs MivorioApplication.onCreate to have run, since context is null until then.
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}

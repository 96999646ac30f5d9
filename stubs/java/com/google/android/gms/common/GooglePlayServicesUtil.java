// Stand-in for Google Play services: reports the services as not installed.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The context is not read; the real method uses it to look up the installed services.
	 */
	public static int isGooglePlayServicesAvailable(final Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}

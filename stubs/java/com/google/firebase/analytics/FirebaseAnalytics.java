// Stand-in for Firebase Analytics: events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Unlike Firebase, events are only logged, never sent, and getInstance ignores its context.
 */
public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(final Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void logEvent(final String name, final Bundle params) {
		final StringBuilder text = new StringBuilder(name);
		if (params != null) {
			for (final String key : params.keySet()) {
				text.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i(TAG, text.toString());
	}
}

// Stand-in for Firebase Crashlytics: recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void recordException(final Throwable throwable) {
		Log.w(TAG, "recorded", throwable);
	}
}

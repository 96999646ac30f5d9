/*
 * Stand-in for com.google.android.vending.licensing.LicenseChecker of the Google Play Licensing
 * Verification Library (LVL), which asks the Play Store's licensing service whether this copy of
 * the app is licensed. That service cannot be had here, so this stand-in ALWAYS refuses: every
 * check ends in dontAllow(Policy.NOT_LICENSED). Nothing (key, policy, setting or build type)
 * changes that answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Asks the licence service about the calling app. Here the answer is always "not licensed".
 */
public class LicenseChecker {

	private static final String TAG = "LicenseChecker";

	private final Context context;

	/**
	 * @param context
	 *        A context of the app to check.
	 * @param policy
	 *        How the answers are judged. The stand-in answers before any policy could allow.
	 * @param encodedPublicKey
	 *        The app's Base64 licensing key. The stand-in checks no signature, so it is not read.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		// Unlike the real checker, which decodes the key and reads the package name here, nothing
		// can fail now; a null context fails only in checkAccess.
		this.context = context;
	}

	/**
	 * Starts a check. The stand-in answers at once, on the calling thread, with
	 * {@link LicenseCheckerCallback#dontAllow}({@link Policy#NOT_LICENSED}).
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		Log.i(TAG, "Licence service stand-in: " + context.getPackageName() + " is not licensed.");
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	/**
	 * Releases the connection to the service. The stand-in holds none.
	 */
	public synchronized void onDestroy() {
	}
}

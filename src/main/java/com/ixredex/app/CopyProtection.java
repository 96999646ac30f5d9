/*
 * Runs the store licence check for an entry screen: trigger builds a LicenseChecker with
 * StrictPolicy and the app's key, starts checkAccess, and turns each of the three callback
 * outcomes into one posted call on the screen. Every path, including a checker that cannot be
 * built or a checkAccess that throws, ends in exactly one post to Utils.MAIN_HANDLER, and each
 * post is skipped if the screen is finishing by the time it runs.
 */
package com.ixredex.app;

import android.app.Activity;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;
import com.ixredex.R;
import com.ixredex.Utils;

/**
 * The licence check. It asks the store's licensing service whether this copy is licensed and tells
 * the entry point the outcome on the main thread. Only a "licensed" answer of the service passes;
 * a refusal, an error or an exception all end in copyProtectionError.
 */
public final class CopyProtection {

	private static final String TAG = "CopyProtection";

	private final Application app;

	/**
	 * The Base64 licensing key of the app, as the service expects it.
	 */
	private final String publicKey;

	CopyProtection(Application app, String publicKey) {
		this.app = app;
		this.publicKey = publicKey;
	}

	/**
	 * Starts the check for the given screen. Returns at once; the screen later gets exactly one of
	 * copyProtectionPassed or copyProtectionError, on the main thread, unless it is finishing by then.
	 */
	public <T extends Activity & CopyProtectedEntryPoint> void trigger(final T entryPoint) {
		final LicenseChecker checker;
		try {
			// StrictPolicy keeps no cached answer, so every trigger asks the service afresh.
			checker = new LicenseChecker(entryPoint, new StrictPolicy(), publicKey);
		} catch (RuntimeException e) {
			Log.w(TAG, "Licence check could not start.", e);
			refuse(entryPoint, app.getText(R.string.lib_license_error));
			return;
		}

		// The service may answer on any thread, and it may answer at once from checkAccess.
		final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
			@Override
			public void allow(final int reason) {
				// The checker serves this one check only, so each outcome releases it before
				// reporting.
				checker.onDestroy();
				Utils.MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (!entryPoint.isFinishing())
							entryPoint.copyProtectionPassed();
					}
				});
			}

			@Override
			public void dontAllow(final int reason) {
				checker.onDestroy();
				// Policy.RETRY means the service gave no definite answer, so the user is asked to
				// try again; any other reason is a refusal. Both texts take the app's name as
				// their format argument.
				refuse(entryPoint, app.getString(reason == Policy.RETRY ? R.string.lib_license_retry : R.string.lib_license_not_licensed, app.name()));
			}

			@Override
			public void applicationError(final int errorCode) {
				checker.onDestroy();
				Log.w(TAG, "Licence check error " + errorCode);
				refuse(entryPoint, app.getText(R.string.lib_license_error));
			}
		};

		try {
			checker.checkAccess(callback);
		} catch (RuntimeException e) {
			Log.w(TAG, "Licence check failed.", e);
			// A throw from checkAccess takes the same error path, so the screen still gets exactly
			// one call; code 0 only marks it in the log.
			callback.applicationError(0);
		}
	}

	/**
	 * Posting instead of calling keeps the screen's methods on the main thread whichever thread
	 * the refusal came from.
	 */
	private static <T extends Activity & CopyProtectedEntryPoint> void refuse(final T entryPoint, final CharSequence message) {
		Utils.MAIN_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (!entryPoint.isFinishing())
					entryPoint.copyProtectionError(message);
			}
		});
	}
}

/*
 * Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback of the Google Play
 * Licensing Verification Library (LVL). The licence service cannot be had here; see LicenseChecker.
 */
package com.google.android.vending.licensing;

/**
 * Receives the outcome of {@link LicenseChecker#checkAccess}. Exactly one method is called per check.
 */
public interface LicenseCheckerCallback {

	/** The package name passed to the service did not match the calling app. */
	int ERROR_INVALID_PACKAGE_NAME = 1;

	/** The app is not known to the service. */
	int ERROR_NOT_MARKET_MANAGED = 3;

	/** The public key handed to the checker could not be read. */
	int ERROR_INVALID_PUBLIC_KEY = 5;

	/**
	 * @param reason
	 *        The Policy answer that allowed access, e.g. {@link Policy#LICENSED}.
	 */
	void allow(int reason);

	/**
	 * @param reason
	 *        {@link Policy#NOT_LICENSED} or {@link Policy#RETRY}.
	 */
	void dontAllow(int reason);

	/**
	 * @param errorCode
	 *        One of the ERROR_ constants.
	 */
	void applicationError(int errorCode);
}

/*
 * Stand-in for com.google.android.vending.licensing.Policy of the Google Play Licensing Verification
 * Library (LVL). The licence service cannot be had here; see LicenseChecker. Only the members the
 * app uses.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the licence service's answers whether the app may run.
 */
public interface Policy {

	/** The service confirmed the licence. */
	int LICENSED = 0x0100;

	/** The service found no licence for this user and app. */
	int NOT_LICENSED = 0x0231;

	/** The service could not be asked or gave no usable answer. */
	int RETRY = 0x0123;

	/**
	 * @return true if access is allowed by the answers seen so far.
	 */
	boolean allowAccess();
}

/*
 * Stand-in for com.google.android.vending.licensing.StrictPolicy of the Google Play Licensing
 * Verification Library (LVL). The licence service cannot be had here; see LicenseChecker.
 */
package com.google.android.vending.licensing;

/**
 * Allows access only after the service answered LICENSED, and keeps nothing between checks. The
 * stand-in service never answers LICENSED, so this policy never allows access.
 */
public class StrictPolicy implements Policy {

	@Override
	public boolean allowAccess() {
		// No LICENSED answer ever reaches it.
		return false;
	}
}

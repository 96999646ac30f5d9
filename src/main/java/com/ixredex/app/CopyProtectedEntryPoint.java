package com.ixredex.app;

/**
 * A screen that may be entered only after the copy-protection check. It hands itself to
 * {@link CopyProtection#trigger}, which calls exactly one of these methods later on the main thread.
 */
public interface CopyProtectedEntryPoint {

	/**
	 * The licence service confirmed this copy.
	 */
	void copyProtectionPassed();

	/**
	 * The check refused this copy or could not be completed.
	 * 
	 * @param message
	 *        A text for the user that says why.
	 */
	void copyProtectionError(CharSequence message);

}

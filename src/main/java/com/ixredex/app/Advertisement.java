/*
 * Keeps the ad calls of the app working without an ad network: an Advertisement records its unit
 * id, format and close listener, and fullscreen only logs and reports the close, so a caller that
 * waits for the interstitial goes on at once. The static half holds the consent choice: initPrefs
 * loads it from the "ads" preferences into personalised, and queryPrefs shows a dialog whose
 * buttons write both the preference and the static field. consentDialog is held weakly so that a
 * gone screen and its dialog can be collected, and it keeps a screen from getting two dialogs at
 * once.
 */
package com.ixredex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixredex.R;

import java.lang.ref.WeakReference;

/**
 * An ad of the app, and the user's consent choice for ads. No ad network is built in, so no ad
 * ever loads: an interstitial that is asked for counts as closed at once.
 */
public final class Advertisement {

	private static final String TAG = "Advertisement";

	/**
	 * Preferences file and key of the consent choice: true for personalised ads, false for
	 * non-personalised ones, missing while the user has not chosen.
	 */
	private static final String PREFS = "ads";
	private static final String PERSONALISED = "personalised";

	/**
	 * The stored choice, read by initPrefs; null while there is none.
	 */
	private static Boolean personalised;

	/**
	 * The consent dialog on screen, so that a second resume of its screen does not open another one.
	 */
	private static WeakReference<AlertDialog> consentDialog;

	public enum AdSize {
		INTERSTITIAL
	}

	public interface InterstitialCloseListener {
		/**
		 * Called once the interstitial has gone, or at once when none could be shown.
		 */
		void OnInterstitialClosed();
	}

	/**
	 * Like adSize, this is read only for the log line in fullscreen.
	 */
	private String adUnitId;
	private AdSize adSize;
	private InterstitialCloseListener listener;

	/**
	 * @param activity
	 *        The screen that creates the ad. Without an ad network nothing is set up for it.
	 */
	public Advertisement(Activity activity) {
	}

	/**
	 * Sets the ad unit to request and its format.
	 */
	public void setAdmobId(String adUnitId, AdSize adSize) {
		this.adUnitId = adUnitId;
		this.adSize = adSize;
	}

	/**
	 * Replaces any earlier listener; null stops close notifications.
	 */
	public void setOnInterstitialClosedListener(InterstitialCloseListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the interstitial over the given screen. None is ever loaded, so the listener hears at
	 * once that it closed.
	 */
	public void fullscreen(Activity activity) {
		Log.i(TAG, "No interstitial loaded for " + adUnitId + " (" + adSize + ").");
		// The listener runs synchronously, before fullscreen returns, so a caller must be ready
		// for the close callback inside its own call.
		if (listener != null)
			listener.OnInterstitialClosed();
	}

	/***********************************************************************/

	/**
	 * Reads the stored consent choice, which the ad requests would follow.
	 */
	public static void initPrefs(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// contains is checked first because getBoolean cannot tell a missing key from a stored
		// false, so the three states become TRUE, FALSE and null.
		personalised = prefs.contains(PERSONALISED) ? prefs.getBoolean(PERSONALISED, false) : null;
	}

	/**
	 * Asks for the consent choice in a dialog and keeps the answer. Without force it asks only while
	 * there is no choice yet; with force (the ad settings) it asks again and may be cancelled, which
	 * keeps the earlier choice.
	 */
	public static void queryPrefs(final Activity activity, final boolean force) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		final boolean chosen = prefs.contains(PERSONALISED);
		// By precedence this is (chosen && !force) || finishing, so a finishing screen never gets
		// a dialog, even when forced.
		if (chosen && !force || activity.isFinishing())
			return;

		final AlertDialog shown = consentDialog != null ? consentDialog.get() : null;
		// Only a dialog owned by this very screen counts; one open on another screen is neither
		// reused nor dismissed, and a new one is shown here.
		if (shown != null && shown.isShowing() && shown.getOwnerActivity() == activity) {
			if (!force)
				return;
			// A forced request replaces the open dialog instead of leaving it, so the user sees a
			// fresh one.
			shown.dismiss();
		}

		final DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the two buttons call this, so positive means personalised and negative
				// means non-personalised; cancelling never gets here and writes nothing.
				personalised = which == DialogInterface.BUTTON_POSITIVE;
				// apply writes asynchronously, but the static field already holds the answer for
				// readers in this process.
				prefs.edit().putBoolean(PERSONALISED, personalised).apply();
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.lib_ads_consent_title)
				.setMessage(R.string.lib_ads_consent_message)
				.setPositiveButton(R.string.lib_ads_personalised, choose)
				.setNegativeButton(R.string.lib_ads_non_personalised, choose)
				// The first time a choice must be made; later it can be left as it is.
				.setCancelable(chosen)
				.create();
		// A cleared reference counts as no dialog in the check above, so a collected dialog never
		// blocks a new one.
		consentDialog = new WeakReference<AlertDialog>(dialog);
		dialog.show();
	}
}

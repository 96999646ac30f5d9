/*
 * Holds one GoogleApiClient for a screen and drives its connection through the screen's life.
 * setup must run once before onStart; onStart connects when connectOnStart allows, onStop
 * disconnects, and the two callbacks reset the flags. connectOnStart turns false after a failed
 * connection or a declined resolution and true again after a success or a request by the player,
 * while connecting keeps connect from starting a second try while one is under way.
 */
package com.ixredex.app.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play services and keeps the connection through the screen's
 * onStart and onStop. It connects on every onStart until a connection fails; after that only
 * beginUserInitiatedSignIn tries again. The listener hears of each outcome on the main thread.
 */
public class GameHelper {

	private static final String TAG = "GameHelper";

	/**
	 * Request code of a sign-in resolution started for this helper.
	 */
	public static final int RC_RESOLVE = 9001;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity activity;
	/**
	 * Only written to the log in connect; it adds nothing to the client by itself.
	 */
	private final int clients;
	private GameHelperListener listener;
	private GoogleApiClient client;
	/**
	 * True from the start, so the first onStart after setup connects.
	 */
	private boolean connectOnStart = true;
	/**
	 * Set when connect starts a try and cleared by either callback or by onStop.
	 */
	private boolean connecting = false;

	private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			connecting = false;
			connectOnStart = true;
			if (listener != null)
				listener.onSignInSucceeded();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(TAG, "Connection suspended (" + cause + "); reconnecting.");
			// connect returns early while a try is marked, so repeated suspends do not stack
			// connects.
			connect();
		}
	};

	private final GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			connecting = false;
			// Without a connection there is nothing to retry on the next start; the player can
			// still ask to sign in.
			connectOnStart = false;
			Log.i(TAG, "Sign-in failed (" + result.getErrorCode() + ").");
			if (listener != null)
				listener.onSignInFailed();
		}
	};

	/**
	 * @param activity
	 *        The screen the helper starts on.
	 * @param clients
	 *        Which Play services the app uses, as bits (1 for Games).
	 */
	public GameHelper(Activity activity, int clients) {
		this.activity = activity;
		this.clients = clients;
	}

	/**
	 * The builder for the client, with the helper's connection listeners; subclasses may add to it.
	 * Called once, from setup.
	 */
	public GoogleApiClient.Builder createApiClientBuilder() {
		return new GoogleApiClient.Builder(activity, connectionCallbacks, failedListener);
	}

	/**
	 * Builds the client. Call once, before the first onStart.
	 */
	public void setup(GameHelperListener listener) {
		if (client != null)
			throw new IllegalStateException("GameHelper: setup was called twice.");
		this.listener = listener;
		client = createApiClientBuilder().build();
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client != null && client.isConnected();
	}

	public void onStart(Activity activity) {
		// The helper follows the current screen, but the client keeps the screen it was built with
		// in setup.
		this.activity = activity;
		if (client == null) {
			Log.w(TAG, "onStart before setup; ignored.");
			return;
		}
		if (connectOnStart)
			connect();
	}

	public void onStop() {
		// Clearing the flag lets the next onStart try again even when the callback of an
		// unfinished try never arrives.
		connecting = false;
		if (client != null && client.isConnected())
			client.disconnect();
	}

	/**
	 * The player asked to sign in, e.g. by opening the achievements.
	 */
	public void beginUserInitiatedSignIn() {
		if (client == null) {
			Log.w(TAG, "Sign-in before setup; ignored.");
			return;
		}
		// A client that is already connected reports success at once instead of reconnecting.
		if (client.isConnected()) {
			if (listener != null)
				listener.onSignInSucceeded();
			return;
		}
		// Setting the flag before connecting means a later onStart connects again even after an
		// earlier failure.
		connectOnStart = true;
		connect();
	}

	/**
	 * Takes the result of a sign-in resolution; other results are ignored.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Other request codes belong to the screen, and nothing can connect before setup.
		if (requestCode != RC_RESOLVE || client == null)
			return;
		if (responseCode == Activity.RESULT_OK) {
			// The failure callback already cleared connecting, so this call goes through.
			connect();
		} else {
			// The player declined: no more automatic sign-ins until asked for.
			connectOnStart = false;
			if (listener != null)
				listener.onSignInFailed();
		}
	}

	private void connect() {
		// client is used without a null check; every caller has checked that setup ran.
		if (connecting || client.isConnected())
			return;
		Log.d(TAG, "Connecting (clients " + clients + ").");
		connecting = true;
		client.connect();
	}
}

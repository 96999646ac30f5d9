// Stand-in for Google Play services: a client that never connects, because the services are not available; connect() reports SERVICE_MISSING to the failure listener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final OnConnectionFailedListener failureListener;

	private GoogleApiClient(final OnConnectionFailedListener failureListener) {
		this.failureListener = failureListener;
	}

	/** Reports the failure later on the main thread. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (failureListener != null) {
				failureListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
			}
		});
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}

	public static final class Builder {
		private final OnConnectionFailedListener failureListener;

		/** The connection callbacks are never called: the client never connects. */
		public Builder(final Context context, final ConnectionCallbacks connectionCallbacks, final OnConnectionFailedListener failureListener) {
			this.failureListener = failureListener;
		}

		/**
		 * The API is dropped; the real builder adds it to the client it builds.
		 */
		public Builder addApi(final Api api) {
			return this;
		}

		/**
		 * Ignored; the real builder sets where Games pop-ups appear.
		 */
		public Builder setGravityForPopups(final int gravity) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failureListener);
		}
	}
}

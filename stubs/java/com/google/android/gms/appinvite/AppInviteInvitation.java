// Stand-in for Google Play services' app invites: builds a plain intent for Play services' invite screen, which resolves only where Play services is installed.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

	private static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
	private static final String PACKAGE = "com.google.android.gms";

	private AppInviteInvitation() {
	}

	public static final class IntentBuilder {
		private final Intent intent;

		public IntentBuilder(final CharSequence title) {
			intent = new Intent(ACTION).setPackage(PACKAGE).putExtra(Intent.EXTRA_TITLE, title);
		}

		public IntentBuilder setMessage(final CharSequence message) {
			intent.putExtra(Intent.EXTRA_TEXT, message);
			return this;
		}

		public IntentBuilder setDeepLink(final Uri deepLink) {
			intent.putExtra("deepLink", deepLink);
			return this;
		}

		public IntentBuilder setCallToActionText(final CharSequence text) {
			intent.putExtra("callToActionText", text);
			return this;
		}

		public Intent build() {
			return new Intent(intent);
		}
	}
}

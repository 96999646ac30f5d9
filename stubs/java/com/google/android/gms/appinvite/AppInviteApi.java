// Stand-in for Google Play services' app invites: looks up the invitation that opened the app.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppInviteApi {
	/**
	 * Returns nothing, where Play services returns a pending result.
	 */
	void getInvitation(GoogleApiClient client, Activity activity, boolean launchDeepLink);
}

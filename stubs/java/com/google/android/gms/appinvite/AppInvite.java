// Stand-in for Google Play services' app invites: the API name and an invitation lookup that finds nothing.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite {

	public static final Api API = new Api("AppInvite.API");

	/** Without Play services no invitation ever opened the app, so the lookup does nothing. */
	public static final AppInviteApi AppInviteApi = (client, activity, launchDeepLink) -> { };

	private AppInvite() {
	}
}

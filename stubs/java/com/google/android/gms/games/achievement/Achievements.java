// Stand-in for Google Play Games: the achievements API.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Achievements {

	interface LoadAchievementsResult {
		AchievementBuffer getAchievements();
	}

	void unlock(GoogleApiClient client, String id);

	void increment(GoogleApiClient client, String id, int numSteps);

	PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

	Intent getAchievementsIntent(GoogleApiClient client);
}

// Stand-in for Google Play Games: one achievement and the player's progress in it.
package com.google.android.gms.games.achievement;

public interface Achievement {
	String getAchievementId();

	int getCurrentSteps();
}

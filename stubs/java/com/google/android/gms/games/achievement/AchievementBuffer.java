// Stand-in for Google Play Games: the loaded achievements.
package com.google.android.gms.games.achievement;

public interface AchievementBuffer {
	int getCount();

	Achievement get(int index);

	void close();
}

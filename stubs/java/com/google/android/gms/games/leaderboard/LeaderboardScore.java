// Stand-in for Google Play Games: one entry of a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
	Player getScoreHolder();

	long getRawScore();
}

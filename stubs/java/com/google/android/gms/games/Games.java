// Stand-in for Google Play Games: Play services are not available, so no client ever connects and every call fails as on a client that is not connected.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

	/**
	 * One object stands behind all three API fields, whereas Play Games backs each field with its
	 * own implementation.
	 */
	private static final NotConnected NOT_CONNECTED = new NotConnected();

	public static final Achievements Achievements = NOT_CONNECTED;
	public static final Leaderboards Leaderboards = NOT_CONNECTED;
	public static final Players Players = NOT_CONNECTED;

	private Games() {
	}

	private static final class NotConnected implements Achievements, Leaderboards, Players {

		private static IllegalStateException fail() {
			return new IllegalStateException("GoogleApiClient is not connected: Google Play services are not available");
		}

		@Override
		public void unlock(final GoogleApiClient client, final String id) {
			throw fail();
		}

		@Override
		public void increment(final GoogleApiClient client, final String id, final int numSteps) {
			throw fail();
		}

		@Override
		public PendingResult<Achievements.LoadAchievementsResult> load(final GoogleApiClient client, final boolean forceReload) {
			throw fail();
		}

		@Override
		public Intent getAchievementsIntent(final GoogleApiClient client) {
			throw fail();
		}

		@Override
		public PendingResult<Leaderboards.LoadScoresResult> loadPlayerCenteredScores(final GoogleApiClient client, final String leaderboardId, final int span, final int leaderboardCollection, final int maxResults, final boolean forceReload) {
			throw fail();
		}

		@Override
		public void submitScore(final GoogleApiClient client, final String leaderboardId, final long score) {
			throw fail();
		}

		@Override
		public Intent getLeaderboardIntent(final GoogleApiClient client, final String leaderboardId) {
			throw fail();
		}

		@Override
		public Intent getAllLeaderboardsIntent(final GoogleApiClient client) {
			throw fail();
		}

		@Override
		public Player getCurrentPlayer(final GoogleApiClient client) {
			throw fail();
		}
	}
}

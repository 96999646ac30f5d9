package com.ixredex.game.backgammon.exjni;

import com.ixredex.game.backgammon.User;

/**
 * Records Backgammon-related statistics and returns the current values of
 * previously tracked statistics.
 */
public class BGStatisticsManager {

	/**
	 * Users are looked up by stored player name on first use and cached for this instance's
	 * lifetime.
	 */
	private User green, red;

	/**
	 * Creates and returns a new statistics manager object.
	 * 
	 * @return a new statistics manager object.
	 */
	public static BGStatisticsManager sharedManager() {
		// Returns a new instance on every call, so no user cache is shared between calls.
		return new BGStatisticsManager();
	}

	/**
	 * Tracks a change in the Elo Rating points of both players after a game.
	 * 
	 * @param player
	 *            The winning player.
	 * @param matchLength
	 *            Passed on to {@link Elo#newElo}.
	 */
	public void trackEloChangeForPlayer(BGPlayer player, int matchLength) {
		// Both old ratings are read before either is written, so each new rating is based on
		// pre-game values.
		double myOldElo = getUserForPlayer(player).getElo();
		double oppOldElo = getUserForPlayer(BGPlayer.opponent(player)).getElo();

		setValueForKey("userElo", player, Elo.newElo(true, myOldElo, oppOldElo, matchLength));
		setValueForKey("userElo", BGPlayer.opponent(player),
				Elo.newElo(false, oppOldElo, myOldElo, matchLength));
	}

	/**
	 * Increments the number of tournaments won, updates the losses for the
	 * opponent, and updates the offline winning streak for the player.
	 * 
	 * @param player
	 *            The winning player.
	 */
	public void trackTournamentWonForPlayer(BGPlayer player) {
		// Together with the opponent reset below, the winner's offline streak grows and the loser's
		// restarts at 0.
		incrementForKey("userWonTournaments", player);
		incrementForKey("userLostTournaments", BGPlayer.opponent(player));
		incrementForKey("userOfflineStreak", player);
		// The literal 0 selects the int overload, which stores the value through setInt.
		setValueForKey("userOfflineStreak", BGPlayer.opponent(player), 0);
	}

	/**
	 * Increments the number of games won for a player.
	 * 
	 * @param player
	 *            The winning player.
	 */
	public void trackGameWonForPlayer(BGPlayer player) {
		incrementForKey("userWonGames", player);
		incrementForKey("userLostGames", BGPlayer.opponent(player));
	}

	/**
	 * Increments the total number of Gammons a player has won.
	 * 
	 * @param player
	 *            The winning player.
	 */
	public void trackGammonForPlayer(BGPlayer player) {
		incrementForKey("userWonGammons", player);
		incrementForKey("userLostGammons", BGPlayer.opponent(player));
	}

	/**
	 * Increments the total number of Backgammons a player has won.
	 * 
	 * @param player
	 *            The winning player.
	 */
	public void trackBackgammonForPlayer(BGPlayer player) {
		incrementForKey("userWonBackgammons", player);
		incrementForKey("userLostBackgammons", BGPlayer.opponent(player));
	}

	/**
	 * Increments the total count of times a player won the opening roll.
	 * 
	 * @param player
	 * 			  The winning player.
	 */
	public void trackOpeningWonForPlayer(BGPlayer player) {
		incrementForKey("userWonOpeningRolls", player);
		incrementForKey("userLostOpeningRolls", BGPlayer.opponent(player));
	}

	/**
	 * Increase the number of points a player has won.
	 * 
	 * @param wonPoints
	 *            The new value to add to this player's number of won points.
	 */
	public void trackPointsForGame(BGPlayer player, int wonPoints) {
		// The same amount is added to the winner's won points and to the opponent's lost points.
		increaseValueForKey("userWonPoints", player, wonPoints);
		increaseValueForKey("userLostPoints", BGPlayer.opponent(player),
				wonPoints);
	}

	/**
	 * Increments the total count of dice rolls for a player.
	 * 
	 * @param player
	 *            The player whose total rolls increments.
	 */
	public void trackRollForPlayer(BGPlayer player) {
		incrementForKey("userRolls", player);
	}

	/**
	 * Adds a players making a move pip to his statistics.
	 * 
	 * @param player
	 *            The player.
	 * @param pips
	 *            The number of pips making a move.
	 */
	public void trackPipForPlayer(BGPlayer player, int pips) {
		increaseValueForKey("userPip", player, pips);
	}

	/**
	 * Increments the number of doubles for one player.
	 * 
	 * @param player
	 *            The doubling player.
	 */
	public void trackDoubleForPlayer(BGPlayer player) {
		incrementForKey("userDoubles", player);
	}

	/**
	 * Increments the number of two-dices-doubles rolled in a row.
	 * 
	 * @param player
	 *            The player who rolled the doubles.
	 */
	public void trackTwoDoublesInRowForPlayer(BGPlayer player) {
		incrementForKey("userTwoDoublesRow", player);
	}

	/**
	 * Increments the number of three-dices-doubles rolled in a row.
	 * 
	 * @param player
	 *            The player who rolled the doubles.
	 */
	public void trackThreeDoublesInRowForPlayer(BGPlayer player) {
		incrementForKey("userThreeDoublesRow", player);
	}

	/**
	 * Increments the number of four-dices-doubles rolled in a row.
	 * 
	 * @param player
	 *            The player who rolled the doubles.
	 */
	public void trackFourDoublesInRowForPlayer(BGPlayer player) {
		incrementForKey("userFourDoublesRow", player);
	}

	/**
	 * Increments the number of five-dices-doubles rolled in a row.
	 * 
	 * @param player
	 *            The player who rolled the doubles.
	 */
	public void trackFiveDoublesInRowForPlayer(BGPlayer player) {
		incrementForKey("userFiveDoublesRow", player);
	}

	/**
	 * Returns the number of offline winning games in a row for this player
	 * position.
	 * 
	 * @param player
	 *            The player.
	 * @return The number of winning games, or 0.
	 */
	public int getWinStreakForPlayer(BGPlayer player) {
		String name = BGGameLayer.prefs.getString(
				((player == BGPlayer.BGGreenPlayer) ? "green" : "red")
						+ "PlayerName", null);
		return getValueForKey("userOfflineStreak", player);
	}

	/* Private Methods */
	/* Increments a value of the given key by one. */
	private void incrementForKey(String key, BGPlayer player) {
		increaseValueForKey(key, player, 1);
	}

	/* Increases a value of the given key by the passed value. */
	private void increaseValueForKey(String key, BGPlayer player, int value) {
		// Read-modify-write with no locking; overlapping calls for the same key can lose an
		// update.
		int newVal = getValueForKey(key, player) + value;

		/* Save the Points */
		setValueForKey(key, player, newVal);
	}

	/* Returns the current value for the key */
	private int getValueForKey(String key, BGPlayer player) {
		return getUserForPlayer(player).getInt(key);
	}

	/* Sets the passed value for the key */
	private void setValueForKey(String key, BGPlayer player, int newVal) {
		getUserForPlayer(player).setInt(key, newVal);
	}

	/* Sets the passed value for the key */
	private void setValueForKey(String key, BGPlayer player, double newVal) {
		getUserForPlayer(player).setDouble(key, newVal);
	}

	/**
	 * Returns the local user with the given player position.
	 * 
	 * @param player
	 *            The current player position.
	 * @return The user object with the given player position.
	 */
	private User getUserForPlayer(BGPlayer player) {
		String name;

		// Every value other than green, null included, resolves to the red user.
		if (player == BGPlayer.BGGreenPlayer) {
			if (green == null) {
				// If no name is stored, this is null and is passed to User.get unchanged.
				name = BGGameLayer.prefs.getString("greenPlayerName", null);
				green = User.get(name);
			}
			return green;

		} else {
			if (red == null) {
				name = BGGameLayer.prefs.getString("redPlayerName", null);
				red = User.get(name);
			}
			return red;

		}
	}

}

/*
 * Keeps the score of a backgammon match between the green and red players and feeds a shared
 * statistics manager. After each game, evaluateGameForBoard adds the points, advances the Crawford
 * state, records the result and, once the match is finished, credits the winner's tournament.
 * After each turn, evaluateTurnForBoard records moves and the roll and tracks pips and double
 * streaks. Serialize and Deserialize carry the scores, Crawford state and results through JSON.
 */
package com.ixredex.game.backgammon.exjni;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TournamentInfo {
    private static final String TAG = "TournamentInfo";

    private BGStatisticsManager bgStatisticsManager = BGStatisticsManager.sharedManager();
    /**
     * Points of the last evaluated game, after the doubling cube.
     */
    private int lastScore;

    private boolean saveHistory;

    /**
     * The constructor puts both players in; getScore works only for these two keys, since any
     * other key unboxes a null.
     */
    private Map<BGPlayer, Integer> score = new HashMap<BGPlayer, Integer>();
    private int maxScore;
    private BGCrawfordState crawford;
    private boolean interrupted;
    /**
     * Consecutive doubles per player, reset to 0 by any non-double roll.
     */
    private Map<BGPlayer, Integer> doubleStreak = new HashMap<BGPlayer, Integer>();

    private MatchHistory matchHistory;
    private Vector<BGGameResult> results = new Vector<BGGameResult>();

    /**
     * A maxScore of 0, as from the no-argument constructor, gives a match that never ends on
     * points, only by forfeit.
     */
    public TournamentInfo(int maxScore) {
        this.maxScore = maxScore;
        score.put(BGPlayer.BGGreenPlayer, 0);
        score.put(BGPlayer.BGRedPlayer, 0);

        matchHistory = new MatchHistory(maxScore);
        crawford = BGCrawfordState.BGCrawfordStatePre;
        interrupted = false;
        doubleStreak.put(BGPlayer.BGGreenPlayer, 0);
        doubleStreak.put(BGPlayer.BGRedPlayer, 0);
    }

    public TournamentInfo() {
        this(0);
    }

    // methods just to get the properties:
    public int getScore(BGPlayer player) {
        return score.get(player);
    }

    public int getMaxScore() {
        return maxScore;
    }

    public Vector<BGGameResult> getResults() {
        return results;
    }

    /**
     * No results means not finished; a forfeited last game ends the match, otherwise either side
     * reaching maxScore does, so with maxScore 5 a score of 5 or more ends it.
     */
    public boolean getFinished() {
        if (results.size() < 1) return false;

        if (results.lastElement().forfeited) return true;
        if (maxScore == 0)                   return false; // just continue playing.

        return score.get(BGPlayer.BGGreenPlayer) >= maxScore || score.get(BGPlayer.BGRedPlayer) >= maxScore;
    }

    public int getLastGameScore() {
        return lastScore;
    }

    public boolean getInterrupted() {
        return interrupted;
    }

    /**
     * A forfeit gives the recorded winner even with fewer points; otherwise the higher score wins,
     * and equal scores throw AssertionError.
     */
    public BGPlayer getWinner() {
        if (!getFinished()) throw new IllegalStateException("Tournament not finished");

        BGGameResult lastResult = results.lastElement();

        if (lastResult.forfeited) {
            return lastResult.winner;
        }
        if (score.get(BGPlayer.BGGreenPlayer) > score.get(BGPlayer.BGRedPlayer)) return BGPlayer.BGGreenPlayer;
        if (score.get(BGPlayer.BGGreenPlayer) < score.get(BGPlayer.BGRedPlayer)) return BGPlayer.BGRedPlayer;

        throw new AssertionError("Tie! Should not happen");
    }

    public void evaluateGameForBoard(Board board, boolean forfeited) {
        if (!board.gameEnded()) throw new IllegalStateException("Can not evaluate unfinished game");

        // Value 1, 2 for a gammon or 3 for a backgammon, times the cube: a gammon with the cube at
        // 4 scores 8.
        lastScore = 1;
        if (board.isBackgammon())
            lastScore = 3;
        else if (board.isGammon())
            lastScore = 2;

        lastScore *= board.getDoublingCube();

        // In the Crawford update below, with maxScore 5 a winner reaching exactly 4 while still
        // Pre makes the next game the Crawford game, and the game after it sets Post; jumping from
        // 3 to 5 skips the Crawford game.
        score.put(board.gameWinner(), score.get(board.gameWinner())+lastScore);

        // update crawford
        if (crawford == BGCrawfordState.BGCrawfordStateCrawfordGame)
            crawford = BGCrawfordState.BGCrawfordStatePost;
        else if (score.get(board.gameWinner()) == maxScore-1 && crawford == BGCrawfordState.BGCrawfordStatePre)
            crawford = BGCrawfordState.BGCrawfordStateCrawfordGame;

        matchHistory.finishGame(board.gameWinner(), lastScore);
        BGGameResult result = new BGGameResult(board.gameWinner(), lastScore, forfeited);
        Log.d(TAG, "ADD RESULT FOR BOARD " + lastScore);
        results.add(result);

        // Only the winner is tracked, with backgammon and gammon counted exclusively.
        bgStatisticsManager.trackGameWonForPlayer(board.gameWinner());
        bgStatisticsManager.trackPointsForGame(board.gameWinner(), lastScore);
        if(board.isBackgammon())
            bgStatisticsManager.trackBackgammonForPlayer(board.gameWinner());
        else if(board.isGammon()) {
            bgStatisticsManager.trackGammonForPlayer(board.gameWinner());
        }

        // Checked after the result is added, since getFinished and getWinner read the last result.
        if (getFinished()) {
            evaluateTourney();
        }
    }

    public void evaluateTourney(BGPlayer winner) {
        bgStatisticsManager.trackTournamentWonForPlayer(winner);
        bgStatisticsManager.trackEloChangeForPlayer(winner, maxScore);
    }
    
    public void evaluateTourney() {
        evaluateTourney(getWinner());
    }

    public void evaluateTurnForBoard(Board board, BGPlayer player) {
        Vector<BGSaveMove> moves = new Vector<BGSaveMove>();
        for (Vector<BGMove> m : board.getMoveStack()) {
            BGSaveMove saveMove = new BGSaveMove();
            // An entry with more than one move counts as a capture and only its first move is
            // kept; each entry must be non-empty for get(0).
            saveMove.capture = m.size() > 1;
            saveMove.move = m.get(0);
            moves.add(saveMove);
        }

        matchHistory.finishTurn(moves, board.getLastRoll(), player);
        BGRoll roll = board.getLastRoll();
        bgStatisticsManager.trackRollForPlayer(player);
        
        // A 3-5 roll gives 8 pips; doubles 4-4 give 16 and add one to the player's streak.
        int pips = roll.roll1 + roll.roll2;
        
        
        if (roll.roll1 == roll.roll2) {
            pips *= 2;
            doubleStreak.put(player, doubleStreak.get(player) + 1);
        }
        else {
            doubleStreak.put(player, 0);
        }
        
        bgStatisticsManager.trackPipForPlayer(player, pips );
        
        // Every doubles roll counts as a double; the streak trackers fire only at exactly 2, 3, 4
        // and 5, so a sixth double in a row adds only the plain count.
        if (doubleStreak.get(player) > 0) {
            bgStatisticsManager.trackDoubleForPlayer(player);
        }
        if (doubleStreak.get(player) == 2) {
            bgStatisticsManager.trackTwoDoublesInRowForPlayer(player);
        }
        if (doubleStreak.get(player) == 3) {
            bgStatisticsManager.trackThreeDoublesInRowForPlayer(player);
        }
        if (doubleStreak.get(player) == 4) {
            bgStatisticsManager.trackFourDoublesInRowForPlayer(player);
        }
        if (doubleStreak.get(player) == 5) {
            bgStatisticsManager.trackFiveDoublesInRowForPlayer(player);
        }
    }

	public void saveDouble(BGDouble bgDouble, BGPlayer player) {
		matchHistory.finishTurn(bgDouble, player);
	}

    /* whether the match history should be saved a part of the 
     * state serialization. */
    public void setSaveHistory(boolean flag) {
        saveHistory = flag;
    }

    public BGCrawfordState getCrawfordState() {
        return crawford;
    }

    public String exportJellyfishMatch(String player1Name, String player2Name) {
        return matchHistory.exportToJellyfish(player1Name, player2Name);
    }

    // state saving:
    public void Serialize(JSONObject dict) throws JSONException {
        // Players are written as green and red scores and winners by toInt; history is added only
        // after setSaveHistory(true).
        dict.put("maxScore", maxScore);

        JSONObject scores = new JSONObject();
        scores.put("green", score.get(BGPlayer.BGGreenPlayer));
        scores.put("red",   score.get(BGPlayer.BGRedPlayer));
        dict.put("score", scores);
        // Stored as the ordinal and read back by indexing values(), so the order of
        // BGCrawfordState's constants must stay fixed.
        dict.put("crawford", crawford.ordinal());

        // exporting list of game-results:
        JSONArray serializedResults = new JSONArray();
        for (BGGameResult res : results) {
            JSONObject exp = new JSONObject();

            exp.put("winner",    res.winner.toInt());
            exp.put("value",     res.gameValue);
            exp.put("forfeited", res.forfeited);

            serializedResults.put(exp);
        }
        dict.put("results", serializedResults);

        if (saveHistory) {
            JSONObject serializedHistory = new JSONObject();
            matchHistory.Serialize(serializedHistory);

            dict.put("history", serializedHistory);
        }
    }

    public void Deserialize(JSONObject dict) throws JSONException {
        // Restores maxScore, scores, Crawford state and results; match history, lastScore, streaks
        // and interrupted keep their current values.
        maxScore = dict.getInt("maxScore");
        score.put(BGPlayer.BGGreenPlayer, dict.getJSONObject("score").getInt("green"));
        score.put(BGPlayer.BGRedPlayer,   dict.getJSONObject("score").getInt("red"));
        crawford = BGCrawfordState.values()[dict.getInt("crawford")];

        // import game results:
        results.clear();
        Log.d(TAG, "received results");
        // A missing results array leaves the list empty; an entry missing a key throws
        // JSONException.
        JSONArray unserializedResults = dict.optJSONArray("results");
        for (int i = 0; unserializedResults != null && i < unserializedResults.length(); ++i) {
            JSONObject importedRes = unserializedResults.getJSONObject(i);

            BGGameResult result = new BGGameResult();
            result.winner       = BGPlayer.fromInt( importedRes.getInt("winner") );
            result.gameValue    = importedRes.getInt("value");
            result.forfeited    = importedRes.getBoolean("forfeited");
            Log.d(TAG, "result: " + result.winner + " - " + result.gameValue);

            results.add(result);
        }

        // History saving is off after every restore until setSaveHistory is called again.
        saveHistory = false;
    }

}

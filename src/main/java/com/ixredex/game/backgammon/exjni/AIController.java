/*
 * Bridges to native backgammon AI routines. It holds a copy of the board and cube state, turns a
 * difficulty value into a search depth (ply) and a noise amount, and passes these with match
 * scores from TournamentInfo to native methods for move choice and cube decisions. setBoard and
 * setTourney must be called before move or cube queries, because those read the stored board
 * array, doublingCubeOwner and tourney. The convertMove helpers turn a native point pair into
 * 28-slot board indices and append it to a nested move list.
 */
package com.ixredex.game.backgammon.exjni;

import static com.ixredex.game.backgammon.exjni.BGCantMoveReason.BGCanMove;
import static com.ixredex.game.backgammon.exjni.BGCrawfordState.BGCrawfordStateCrawfordGame;
import static com.ixredex.game.backgammon.exjni.BGPlayer.BGGreenPlayer;
import static com.ixredex.game.backgammon.exjni.BGPlayer.BGRedPlayer;

import android.util.Pair;

import com.ixredex.game.backgammon.util.BackgammonSettings;

import java.util.Vector;

class AIController {
    public static final int S_NO_DOUBLE = 1;
    public static final int S_DOUBLE = 2;
    public static final int S_RE_DOUBLE = 3;
    public static final int S_TO_GOOD = 4;
    public static final int S_ACCEPT = 5;
    public static final int S_REJECT = 6;
    public static final int S_BEAVER = 7;

    /**
     * Board slots copied from Board.getPoints(). convertMove treats 24 and 25 as the entering
     * source for green and for the other player, and 26 and 27 as their bear-off destinations.
     */
    private int[] board = new int[28];
    private float noise;
    private int ply;
    private int doublingCubeValue = 0;
    private BGPlayer doublingCubeOwner;
    private TournamentInfo tourney;

    AIController(float difficulty) {
        setDifficulty(difficulty);
    }

    void setBoard(Board b) {
        for (int i = 0; i < 28; ++i) {
            board[i] = b.getPoints().get(i);
        }
        // The owner must be non-null before getMoveIndices, which calls toInt on it.
        doublingCubeValue = b.getDoublingCube();
        doublingCubeOwner = b.getDoublingCubeOwner();
    }

    void setTourney(TournamentInfo _tourney) {
        tourney = _tourney;
    }

    /**
     * Below 2.5, ply is 0 and noise falls linearly from easy noise + 0.05 at difficulty 0 to 0.05
     * at 2.5; for example, 1.25 gives half the easy noise + 0.05. From 2.5 to 3.0, ply is 1 and
     * noise is (3.5 - d) times medium, so 3.0 gives half of medium. Up to 3.9, ply is 1 and noise
     * is (3.9 - d) times hard, reaching 0 at 3.9. Above 3.9, ply is 2 with no noise.
     */
    void setDifficulty(float difficulty) {
        if (difficulty < 2.5) {
            ply = 0;
            noise = (2.5f - difficulty) / 2.5f * BackgammonSettings.getInstance(null).getNoiseEasy() + 0.05f;
        } else if (difficulty <= 3.0) {
            ply = 1;
            noise = (3.5f - difficulty) * BackgammonSettings.getInstance(null).getNoiseMedium();
        } else if (difficulty <= 3.9) {
            ply = 1;
            noise = (3.9f - difficulty) * BackgammonSettings.getInstance(null).getNoiseHard();
        } else {
            ply = 2;
            noise = 0.0f;
        }
    }

    /**
     * Older scale: noise = 1 - d/4, so d = 2 gives 0.5. Once noise drops below 0.1 (d above 3.6),
     * ply rises to 2.
     */
    void setOldDifficulty(float difficulty) {
        ply = 1;
        noise = 1.0f - (difficulty / 4.0f);
        if (noise < 0.1f) {
            ply = 2;
        }
    }

    private native int acceptCube(int ply, boolean bcCrawford,
                                  int iPlayer, int nMaxScore, int nGreenScore, int nRedScore, int nCube, int[] board);
    private native int offerCube(float dnoise, int ply, boolean bcCrawford,
                                    int iPlayer, int nMaxScore, int nGreenScore, int nRedScore, int nCube, int[] board);
    private native Vector<Pair<Vector<Integer>, Double>> getSimulatedPointVectorsForBoard(
            Vector<Vector<BGMove>> pvMoves, Vector<Pair<Vector<Integer>, Double>> result, Board board,
            int nPieces, int iPlayer, int nRoll1, int nRoll2, int nMaxScore,
            int nGreenScore, int nRedScore, int nCube, int iDoubleOwner, int[] boardPoints);
    private native Vector<Vector<AIMove>> getMoveIndices(Vector<Vector<AIMove>> pvMoves, float dnoise,
            int nPieces, int ply, int iPlayer, int nRoll1, int nRoll2, int nMaxScore, int nGreenScore, int nRedScore, int nCube,
            int iDoubleOwner, int[] board);
    native void setUseBackgammons(boolean b);
    native void setUseDoublingCube(boolean b);

    /**
     * A null currentvm starts a new inner list, which is appended to pvm. An n1 of -1 adds no move
     * and only returns that list. Native numbers are 1-based and are reduced by 1. Non-green
     * points are mirrored as 23 - x; for example, a red move 6→3 becomes Src 5→18 and Dest 2→21.
     */
    private Vector<AIMove> convertMove(Vector<Vector<AIMove>> pvm, Vector<AIMove> currentvm, int n1, int n2, double rEquity, int iPlayer) {

        if (currentvm == null) {
            currentvm = new Vector<>();
            pvm.add(currentvm);
        }

        if (n1 != -1) {
            int Src = n1 - 1;
            int Dest = n2 - 1;

            BGPlayer player = BGPlayer.fromInt(iPlayer);
            // An n2 of 0 means bearing off, which maps to slot 26 for green and 27 otherwise; only
            // Src is mirrored here.
            if (Dest == -1) {
                if (player != BGGreenPlayer)
                    Src = 23 - Src;
                Dest = player == BGGreenPlayer ? 26 : 27;
            } else if (Src == 24 || Src == 25) {
                if (player == BGGreenPlayer)
                    Src = 24;
                else
                    Src = 25;
                if (player != BGGreenPlayer)
                    Dest = 23 - Dest;
            } else {
                if (player != BGGreenPlayer)
                    Src = 23 - Src;
                if (player != BGGreenPlayer)
                    Dest = 23 - Dest;
            }
            currentvm.add(new AIMove(Src, Dest, rEquity));
        }
        return currentvm;
    }

    /**
     * Like convertMove, but points are not mirrored, and both inputs must lie in 0..27. When pv is
     * given, each call simulates the whole current list on board and appends the resulting points
     * with rEquity, so pv gains one entry per step.
     */
    private Vector<BGMove> convertMove2(Vector<Vector<BGMove>> pvm,
            Vector<Pair<Vector<Integer>, Double>> pv, Vector<BGMove> currentvm,
            Board board, int n1, int n2, double rEquity, int iPlayer) {
        boolean newVector = (currentvm == null);

        if (newVector) {
            currentvm = new Vector<>();
            pvm.add(currentvm);
        }

        if (n1 != -1) {
            // This throws unconditionally, whatever the JVM assertion setting.
            if (n1 < 0 || n1 >= 28 || n2 < 0 || n2 >= 28)
                throw new AssertionError();
            BGPlayer player = BGPlayer.fromInt(iPlayer);
            int from = n1 - 1;
            if (n1 == 25 || from == 24)
                from = player == BGGreenPlayer ? 24 : 25;
            int to = n2 - 1;
            if (to == -1)
                to = player == BGGreenPlayer ? 26 : 27;
            // Legality is tested only for the first move of a new list, against the board as it
            // stands.
            if (newVector && board.moveAllowed(from, to, player) != BGCanMove)
                throw new AssertionError();
            currentvm.add(new BGMove(from, to, player));
        }

        if (pv != null) {
            Vector<Integer> points = board.simulateMoves(currentvm);
            pv.add(new Pair<>(points, rEquity));
        }

        return currentvm;
    }

    /**
     * Sends the stored noise, ply, board array and cube state plus tourney scores. Both tourney
     * and doublingCubeOwner must already be set.
     */
    private Vector<Vector<AIMove>> getMoveIndices(int nPieces, BGPlayer player, BGRoll roll) {
        return getMoveIndices(new Vector<Vector<AIMove>>(), noise, nPieces, ply,
                player.toInt(), roll.roll1, roll.roll2, tourney.getMaxScore(),
                tourney.getScore(BGGreenPlayer), tourney.getScore(BGRedPlayer),
                doublingCubeValue, doublingCubeOwner.toInt(), board);
    }

    /**
     * Asks for one candidate and returns its first move list, or an empty list when the native
     * side returns none.
     */
    Vector<AIMove> getBestMove(BGPlayer player, BGRoll roll) {
        Vector<Vector<AIMove>> vvm = getMoveIndices(1, player, roll);
        return vvm.isEmpty() ? (new Vector<AIMove>()) : vvm.get(0);
    }

    /**
     * Uses the given board, its last roll and the given tourney, not the stored board array or
     * field.
     */
    Vector<Pair<Vector<Integer>, Double>> getSimulatedPointVectorsForBoard(Board b, int nPieces,
            BGPlayer player, TournamentInfo tourney, Vector<Vector<BGMove>> pvm) {
        int[] boardPoints = new int[28];
        for (int i = 0; i < 28; ++i) {
            boardPoints[i] = b.getPoints().get(i);
        }

        return getSimulatedPointVectorsForBoard(pvm, new Vector<Pair<Vector<Integer>, Double>>(), b,
                nPieces, player.toInt(), b.getLastRoll().roll1,
                b.getLastRoll().roll2, tourney.getMaxScore(),
                tourney.getScore(BGGreenPlayer), tourney.getScore(BGRedPlayer),
                b.getDoublingCube(), b.getDoublingCubeOwner().toInt(), boardPoints);
    }

    /**
     * Cube offers use half the move noise. The Crawford flag is true only during the Crawford game
     * itself.
     */
    int offerCube(BGPlayer player, int suggestedCube) {
        return offerCube(noise * 0.5f, ply, tourney.getCrawfordState() == BGCrawfordStateCrawfordGame,
                player.toInt(), tourney.getMaxScore(), tourney.getScore(BGGreenPlayer),
                tourney.getScore(BGRedPlayer), suggestedCube, board);
    }

    /**
     * Acceptance is decided with no noise, using only ply.
     */
    int acceptCube(BGPlayer player, int suggestedCube) {
        return acceptCube(ply, tourney.getCrawfordState() == BGCrawfordStateCrawfordGame,
                player.toInt(), tourney.getMaxScore(), tourney.getScore(BGGreenPlayer),
                tourney.getScore(BGRedPlayer), suggestedCube, board);
    }
}

package com.ixredex.game.backgammon.exjni;

import static com.ixredex.game.backgammon.exjni.AIController.S_ACCEPT;
import static com.ixredex.game.backgammon.exjni.AIController.S_DOUBLE;
import static com.ixredex.game.backgammon.exjni.AIController.S_NO_DOUBLE;
import static com.ixredex.game.backgammon.exjni.AIController.S_REJECT;
import static com.ixredex.game.backgammon.exjni.AIController.S_RE_DOUBLE;
import static com.ixredex.game.backgammon.exjni.AIController.S_TO_GOOD;
import static com.ixredex.game.backgammon.exjni.BGPlayer.BGGreenPlayer;
import static com.ixredex.game.backgammon.exjni.BGPlayer.BGRedPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Vector;

/**
 * The native engine stand-in (stubs/native/backgammon.c, loaded by App) through AIController, as
 * BGGameLayer and BGTutorNode call it. Every returned step is played through Board's own checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AIControllerTest {

    private static final BGPlayer G = BGGreenPlayer, R = BGRedPlayer;
    private final TournamentInfo tourney = new TournamentInfo(5);
    /** Difficulty 4: ply 2 and no noise, the strongest setting. */
    private final AIController ai = new AIController(4f);

    /** The standard start, or, given (index, signed count) pairs, only those checkers (green negative). */
    private static Board board(int... pairs) {
        Board b = new Board(false);
        b.initStandard();
        if (pairs.length > 0) Collections.fill(b.getPoints(), 0);
        for (int i = 0; i < pairs.length; i += 2) b.getPoints().set(pairs[i], pairs[i + 1]);
        return b;
    }

    private static void roll(Board b, int d1, int d2) {
        Vector<Integer> left = new Vector<>(d1 == d2 ? java.util.Arrays.asList(d1, d1, d1, d1) : java.util.Arrays.asList(d1, d2));
        b.setRollsLeft(left);
        b.setLastRoll(new BGRoll(d1, d2));
    }

    /** The mover's view of a node index, as BGPointNode.getIndex gives it. */
    private static int view(int node, BGPlayer p) {
        return node < 24 && p == R ? 23 - node : node;
    }

    /**
     * Asks the engine for the play of p as processAI does and plays each step through Board.move,
     * using up the die as the dice do. Returns the steps; at the end no further move may be left.
     */
    private Vector<AIMove> play(Board b, BGPlayer p, int d1, int d2) {
        roll(b, d1, d2);
        ai.setBoard(b);
        ai.setTourney(tourney);
        Vector<AIMove> steps = ai.getBestMove(p, b.getLastRoll());
        for (AIMove m : steps) {
            int from = view(m.from, p), to = view(m.to, p), dist = (from == 25 ? 24 : from) - (to > 25 ? -1 : to);
            Vector<Integer> left = b.getRollsLeft();
            Integer die = left.contains(dist) ? dist : Collections.max(left);
            assertTrue("die for " + dist + " in " + left, die == dist || to > 25 && die > dist && b.playerCanBearOff(p, from, from - die));
            assertEquals("step " + from + ">" + to, BGCantMoveReason.BGCanMove, b.moveAllowed(from, to, p));
            assertTrue(b.move(from, to, p) >= 0);
            left.remove(die);
        }
        assertTrue("moves left " + b.getRollsLeft(), b.possibleSourcePoints(p, b.getRollsLeft()).isEmpty());
        return steps;
    }

    private int off(Board b, BGPlayer p) {
        return b.tokensBearedOff(p);
    }

    @Test
    public void everyOpeningRollGetsAPlayOfBothDiceAndDoublesGetFour() {
        for (BGPlayer p : new BGPlayer[]{G, R})
            for (int d1 = 1; d1 <= 6; d1++)
                for (int d2 = 1; d2 <= 6; d2++)
                    assertEquals(d1 == d2 ? 4 : 2, play(board(), p, d1, d2).size());
    }

    @Test
    public void checkersOnTheBarEnterFirst() {
        // green: two on the bar; red: one on the bar and its 6 entry point (green's 6-point, index 5) held
        Vector<AIMove> g = play(board(24, -2, 5, -3, 12, -5, 0, 5, 11, 5, 16, 3, 18, 2), G, 5, 2);
        assertEquals(24, g.get(0).from);
        assertEquals(24, g.get(1).from);
        Vector<AIMove> r = play(board(25, 1, 5, -5, 12, -5, 7, -3, 23, -2, 11, 5, 16, 3, 18, 6), R, 6, 3);
        assertEquals(25, r.get(0).from);
        assertEquals("enters with the 3 on index 2", 2, r.get(0).to);
    }

    @Test
    public void aBlockedDieIsLeftAndAFullyBlockedRollGivesNoPlay() {
        // green enters from the bar with the 4; every 6 is blocked (index 14 held, the rest cannot bear off)
        Board b = board(24, -1, 20, -1, 14, 2, 0, -5, 3, -4, 5, -4, 18, 2, 23, 11);
        Vector<AIMove> steps = play(b, G, 6, 4);
        assertEquals(1, steps.size());
        assertEquals(20, steps.get(0).to);
        // green on the bar against a closed board: nothing, as Board also finds
        b = board(24, -1, 5, -14, 18, 2, 19, 2, 20, 2, 21, 3, 22, 3, 23, 3);
        roll(b, 6, 5);
        ai.setBoard(b);
        assertTrue(b.possibleSourcePoints(G, b.getRollsLeft()).isEmpty());
        assertTrue(ai.getBestMove(G, b.getLastRoll()).isEmpty());
    }

    @Test
    public void bearsOffWithExactAndHigherDice() {
        Board b = board(0, -3, 1, -3, 2, -3, 3, -3, 4, -2, 5, -1, 26, 0, 18, 15);
        play(b, G, 6, 4);
        assertEquals(2, off(b, G));
        b = board(1, -2, 3, -1, 26, -12, 18, 15);     // 6 and 5 both above the highest checker
        play(b, G, 6, 5);
        assertEquals(14, off(b, G));
        b = board(23, 3, 19, 2, 27, 10, 5, -15);      // red: two up from its 5-point, then two off
        assertEquals(4, play(b, R, 3, 3).size());
        assertEquals(12, off(b, R));
    }

    @Test
    public void tutorGetsTheBestPlaysWithTheirPositions() {
        Board b = board();
        roll(b, 3, 1);
        Vector<Vector<BGMove>> moves = new Vector<>();
        Vector<Pair<Vector<Integer>, Double>> sims = new AIController(0f).getSimulatedPointVectorsForBoard(new Board(b), 5, G, tourney, moves);
        assertEquals(5, sims.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(i == 0 || sims.get(i - 1).second >= sims.get(i).second);
            Board mine = new Board(b);
            for (BGMove m : moves.get(i)) assertTrue(mine.move(m.from, m.to, m.player) >= 0);
            assertEquals(mine.getPoints(), sims.get(i).first);
        }
    }

    @Test
    public void cubeIsOfferedAndAnsweredFromThePosition() {
        ai.setUseDoublingCube(true);
        ai.setTourney(tourney);
        ai.setBoard(board());
        assertEquals(S_NO_DOUBLE, ai.offerCube(G, 1));
        assertEquals(S_ACCEPT, ai.acceptCube(G, 1));
        ai.setUseBackgammons(true);
        // green far ahead in the race, with a gammon likely: plays on
        ai.setBoard(board(0, -5, 1, -5, 2, -5, 12, 8, 16, 7));
        assertEquals(S_TO_GOOD, ai.offerCube(G, 1));
        // the same without the gammon: doubles, redoubles; red, the taker, passes
        ai.setBoard(board(0, -5, 1, -5, 2, -5, 12, 6, 16, 6, 27, 3));
        assertEquals(S_DOUBLE, ai.offerCube(G, 1));
        assertEquals(S_RE_DOUBLE, ai.offerCube(G, 2));
        assertEquals(S_REJECT, ai.acceptCube(G, 1));
        assertEquals("no cube beyond 64", S_NO_DOUBLE, ai.offerCube(G, 64));
        ReflectionHelpers.setField(tourney, "crawford", BGCrawfordState.BGCrawfordStateCrawfordGame);
        assertEquals("Crawford game", S_NO_DOUBLE, ai.offerCube(G, 1));
        ReflectionHelpers.setField(tourney, "crawford", BGCrawfordState.BGCrawfordStatePre);
        ai.setUseDoublingCube(false);
        assertEquals("cube off", S_NO_DOUBLE, ai.offerCube(G, 1));
        ai.setUseDoublingCube(true);
    }
}

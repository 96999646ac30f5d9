/*
 * Test driver for a running match. Read methods go straight to the layer's fields. Input methods
 * compute a view's centre in the layer's coordinates, build MotionEvents and send them through the
 * layer's own dispatchTouchEvent, then let 50 ms of looper time pass. Moves are never chosen by
 * the test: anyMove() takes the board's first legal pair and maps it to node indices, and
 * playTurn() and open() repeat such steps, waiting on fake time. Every method must run on the test
 * thread that owns the main looper.
 */
package com.ixredex.game.backgammon.exjni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixredex.game.backgammon.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Vector;

/**
 * The game layer of a running MatchActivity as a test sees it: its state, and the player's taps
 * and drags sent through the layer's own touch dispatch. Node indices as in the layer: 0-23
 * points, 24/25 green/red bar, 26/27 green/red home; players -1 green, 1 red.
 */
public final class Table {

    public final BGGameLayer layer;

    public Table(android.app.Activity activity) {
        // The layer must be the first child of the content view; any other view there makes this
        // cast throw ClassCastException.
        layer = (BGGameLayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main looper for ms of the fake clock. The dice animation spins on uptimeMillis, which
     * only moves when the test moves it, so the clock ticks on while the looper works.
     */
    public static void idle(long ms) {
        // A second thread moves the fake clock 1 ms for about every real millisecond of sleep, so
        // code spinning on uptimeMillis inside one looper task still sees time pass.
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                }
            } catch (InterruptedException e) {
                // done
            }
        });
        ticker.start();
        try {
            // Interrupting in finally stops the ticker even if a looper task throws, so no clock
            // thread outlives the call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } finally {
            ticker.interrupt();
        }
    }

    /** The turn state without its "BGTurnState" prefix, e.g. "AwaitMove". */
    public String state() {
        // "BGTurnState" has 11 characters, so "BGTurnStateAwaitMove" gives "AwaitMove"; a shorter
        // name would throw StringIndexOutOfBoundsException.
        return layer.m_currentTurnState.name().substring(11);
    }

    public int player() {
        return layer.m_currentPlayer.toInt();
    }

    public Vector<Integer> points() {
        // A copy, so a test can compare the board from before a move with the board after it.
        return new Vector<>(layer.m_pBoard.getPoints());
    }

    public Vector<Integer> dice() {
        return layer.m_pDiceNode.getMoves();
    }

    public int pip(int player) {
        // Takes the class's player numbers: -1 for green and 1 for red.
        return layer.m_pBoard.pip(BGPlayer.fromInt(player));
    }

    public int cube() {
        return layer.m_pBoard.getDoublingCube();
    }

    public int score(int player) {
        return layer.m_pTourney.getScore(BGPlayer.fromInt(player));
    }

    public View node(int index) {
        return layer.m_vPoints.get(index);
    }

    /** The top checker of a point, the bar or a home. */
    public View top(int index) {
        return layer.m_vPoints.get(index).topOccupant();
    }

    public View diceNode() { return layer.m_pDiceNode; }
    public View undoButton() { return layer.m_pUndoButton; }
    public View confirmButton() { return layer.m_pConfirmButton; }
    public View pauseButton() { return layer.m_pPauseButton; }
    public View cubeNode() { return layer.m_pDoublingCube; }
    /** The tutor's children in order: bar, traffic light, done, hint. */
    public View tutor(int child) { return layer.m_pTutor.getChildAt(child); }
    public View fakeToken() { return layer.m_pFakeToken; }

    /** A finger down and up on the middle of the view. */
    public void tap(View view) {
        float[] at = centre(view);
        send(MotionEvent.ACTION_DOWN, at);
        send(MotionEvent.ACTION_UP, at);
        // 50 ms of looper and clock time let the tap's effects settle before the caller reads
        // state.
        idle(50);
    }

    /** One legal single-die move of the current player, in node indices: the first the board offers. */
    public int[] anyMove() {
        // The board answers in the mover's own indices, so both ends go through
        // getRealIndexForIndexAndPlayer to become the node indices that top() and node() take.
        // With no legal move, get(0) throws IndexOutOfBoundsException.
        Pair<Integer, Integer> pair = layer.m_pBoard.possibleSourceTargetPairsSingle(layer.m_currentPlayer, dice(), true).get(0);
        return new int[]{layer.getRealIndexForIndexAndPlayer(pair.first, layer.m_currentPlayer),
                layer.getRealIndexForIndexAndPlayer(pair.second, layer.m_currentPlayer)};
    }

    /** Taps the top checker of the source, then the target. */
    public int[] moveByTap() {
        int[] move = anyMove();
        // Selects by tapping the top checker itself, then drops on the target node as a whole.
        tap(top(move[0]));
        tap(node(move[1]));
        return move;
    }

    /** Drags the top checker of the source onto the target. */
    public int[] moveByDrag() {
        int[] move = anyMove();
        float[] from = centre(top(move[0])), to = centre(node(move[1]));
        send(MotionEvent.ACTION_DOWN, from);
        // The halfway point gives the layer a drag path and not a single jump; for example, from
        // (100, 200) to (300, 200) it passes (200, 200).
        send(MotionEvent.ACTION_MOVE, new float[]{(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        send(MotionEvent.ACTION_MOVE, to);
        send(MotionEvent.ACTION_UP, to);
        idle(50);
        return move;
    }

    /** Moves by tapping until the dice are used up, then waits for the hand-over. */
    public void playTurn() {
        int mover = player();
        // Stops when the state leaves AwaitMove, when the turn passes, or when no checker can use
        // the remaining dice, so dice that cannot all be played do not loop forever.
        while (state().equals("AwaitMove") && player() == mover && !layer.m_pBoard.possibleSourcePoints(layer.m_currentPlayer, dice()).isEmpty())
            moveByTap();
        // Fake time for the hand-over to the other side to run.
        idle(3000);
    }

    /** Opening rolls (human taps; the computer rolls itself) until one side starts; returns the announcement. */
    public String open() {
        // At most 30 rounds of 1000 ms, about 30 s of fake time, before it gives up.
        for (int i = 0; i < 30; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The text is read before answering, because the answer closes the dialog.
                String text = text(dialog, R.id.prompt);
                answer(true);
                return text;
            }
            // Taps only while a start roll is awaited; on the computer's roll the loop just waits
            // for it.
            if (state().startsWith("AwaitStartRoll"))
                tap(diceNode());
            idle(1000);
        }
        throw new AssertionError("no one starts: " + state());
    }

    /** Answers the showing dialog with its yes (or OK) or its no button. */
    public static void answer(boolean yes) {
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.yes : R.id.no).performClick();
        idle(1000);
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private float[] centre(View view) {
        // Starts from half the view's size and adds each ancestor's left and top up to the layer.
        // Example: a 40×60 view at left 10 inside a parent at left 100 gives x = 20 + 10 + 100 =
        // 130. Translation and scrolling are not counted, and a view outside the layer ends in a
        // NullPointerException once the parent chain runs out.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != layer; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new float[]{x, y};
    }

    private void send(int action, float[] at) {
        // Every event has down time and event time 0 and no meta state, so only the action and
        // position differ between events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
        layer.dispatchTouchEvent(event);
        // After recycle the pooled event can be reused, so the layer must not keep a reference to
        // it past dispatch.
        event.recycle();
    }
}

/*
 * Tests the game screen through a Table helper that taps and reads the board of a MatchActivity.
 * start() stores the players as PlayOfflineActivity would and launches a new match; resume() tears
 * down any earlier screen and builds one from an intent. resumeWith() plays one human turn,
 * rewrites the saved JSON with a chosen position, roll, player and turn state, and resumes that
 * match by its id. The settings written in the @Before method hold for every test unless a test
 * overrides them before start(). Point counts are negative for green and positive for red, and
 * index 26 collects green's borne-off checkers.
 */
package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.exjni.Table.answer;
import static com.ixredex.game.backgammon.exjni.Table.idle;
import static com.ixredex.game.backgammon.exjni.Table.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixredex.Utils;
import com.ixredex.game.backgammon.exjni.Table;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * The game screen, started as PlayOfflineActivity starts it (or resumed as the saved-match grid
 * resumes it) and played through the board's own taps. Players: -1 green (Alice), 1 red.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {

    /**
     * The medium computer's id is used as a player name; start() treats that name as a computer
     * player and every other name as human.
     */
    private static final String COMPUTER = Computer.MEDIUM.id();

    /**
     * Kept across start() calls so the previous screen can be torn down before the next is built.
     */
    private ActivityController<MatchActivity> controller;
    private Table table;

    @Before
    public void settings() {
        // Written before each test builds its screen, so the screen reads them at creation; a test
        // changes them before calling start().
        App.settings.setSpeed(0.1f);
        App.settings.setAutomaticMovesEnabled(false);
        App.settings.setShowPossibleMovesEnabled(true);
        App.settings.setDoublingDiceEnabled(true);
        App.settings.setTournamentLength(3);
        // The ad consent is asked once; it is answered already.
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putBoolean("personalised", false).commit();
    }

    /** As PlayOfflineActivity's start button: the names into the preferences, then MatchActivity. */
    private Table start(String green, String red) {
        // The human flags follow from the names: start("Alice", COMPUTER) makes red the computer.
        App.settings.setPlayer1Human(!green.equals(COMPUTER));
        App.settings.setPlayer2Human(!red.equals(COMPUTER));
        // commit() writes at once, so the names are in place when the activity reads them on
        // creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("greenPlayerName", green).putString("redPlayerName", red).commit();
        return resume(new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class));
    }

    private Table resume(Intent intent) {
        // The earlier screen is paused, stopped and destroyed before the next one is built.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MatchActivity.class, intent).setup();
        // Lets the screen's posted start-up work run before the Table wraps it.
        idle(500);
        return table = new Table(controller.get());
    }

    /** The intent inside the TransitionActivity the screen started last. */
    private Intent started(android.app.Activity from) {
        // The screen starts TransitionActivity with the real intent in its "wrapped" extra, and
        // this unwraps it.
        return shadowOf(from).getNextStartedActivity().getParcelableExtra("wrapped");
    }

    /** Waits for the background writer, then finds the match's file. */
    private File save(String suffix) {
        // Saves are written on Utils.BACKGROUND_HANDLER's thread; idling its looper finishes
        // pending writes before the directory is listed.
        shadowOf(Utils.BACKGROUND_HANDLER.getLooper()).idle();
        // Exactly one file with the suffix must exist in the app's data directory, or the
        // assertion fails.
        File[] saves = new File(controller.get().getApplicationInfo().dataDir).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, saves.length);
        return saves[0];
    }

    /** A human match after its first turn, saved; then resumed with this position and roll. */
    private Table resumeWith(int[] points, int player, int turnState, int roll1, int roll2) throws Exception {
        // One human turn is played so that a save file exists to be edited.
        start("Alice", "Bob");
        table.open();
        table.playTurn();
        File file = save(".save.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Player and turn state are written as given, and the board's points and last roll are
        // replaced wholesale.
        json.put("currentPlayer", player).put("turnState", turnState);
        json.getJSONObject("board").put("points", new JSONArray(points))
                .put("lastRoll", new JSONObject().put("roll1", roll1).put("roll2", roll2));
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The match id is the file name up to its first dot, so "17.save.json" gives "17", passed
        // on as the matchID extra.
        String id = file.getName().substring(0, file.getName().indexOf('.'));
        return resume(new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchID", id));
    }

    /** Whoever is on roll doubles and the other drops: the doubler wins the game at the cube's value. */
    private int doubleAndDrop() {
        table.open();
        table.playTurn();
        // After the opening turn the other side is on roll, and that side offers the double.
        int doubler = table.player();
        table.tap(table.cubeNode());
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.prompt).endsWith("doubles. Do you accept?"));
        answer(false);
        return doubler;
    }

    @Test
    public void openingRollDecidesWhoStarts() {
        start("Alice", COMPUTER);
        // Before anyone rolls, the screen waits for the first opening roll.
        assertEquals("AwaitStartRoll1", table.state());
        String text = table.open();
        // open() rolls the opening dice and returns the announcement, whose first word names the
        // starter.
        assertTrue(text, text.endsWith("starts."));
        // Gives the computer time to play the opening dice if it won them.
        idle(3000);
        // Alice moves with the opening dice, or the computer has already played them
        assertEquals(text.startsWith("Alice") ? "AwaitMove" : "AwaitRoll", table.state());
        // Either way green is on move: Alice plays the opening dice, or green rolls after the
        // computer's opening move.
        assertEquals(-1, table.player());
    }

    @Test
    public void rollGivesTheDiceAndSavesTheMatchWithItsPicture() {
        start("Alice", "Bob");
        table.open();
        table.playTurn();
        assertEquals("AwaitRoll", table.state());
        table.tap(table.diceNode());
        assertEquals("AwaitMove", table.state());
        Vector<Integer> dice = table.dice();
        // A normal roll gives two dice; a double gives four equal dice, checked by comparing the
        // first and last.
        assertTrue(dice.toString(), dice.size() == 2 || dice.size() == 4 && dice.get(0).equals(dice.get(3)));
        // The roll saved the match, both as JSON state and as a PNG picture, and neither file is
        // empty.
        assertTrue(save(".save.json").length() > 0);
        assertTrue(save(".save.png").length() > 0);
    }

    @Test
    public void moveByTap() {
        start("Alice", "Bob");
        table.open();
        Vector<Integer> before = table.points();
        int[] move = table.moveByTap();
        // The source point loses one checker of the mover's sign, so green (-1) moving from a
        // point holding -2 leaves -1 there.
        assertEquals(before.get(move[0]) - table.player(), (int) table.points().get(move[0]));
        // The opening gives two different dice, so one is left after a single move.
        assertEquals(1, table.dice().size());
        assertEquals(View.VISIBLE, table.undoButton().getVisibility());
    }

    @Test
    public void moveByDrag() {
        start("Alice", "Bob");
        table.open();
        Vector<Integer> before = table.points();
        int[] move = table.moveByDrag();
        assertEquals(before.get(move[0]) - table.player(), (int) table.points().get(move[0]));
        assertEquals(1, table.dice().size());
    }

    @Test
    public void undoPutsTheCheckerBack() {
        start("Alice", "Bob");
        table.open();
        Vector<Integer> before = table.points();
        table.moveByTap();
        table.tap(table.undoButton());
        assertEquals(before, table.points());
        assertEquals(2, table.dice().size());
        // The undo button hides again once there is nothing left to undo.
        assertEquals(View.INVISIBLE, table.undoButton().getVisibility());
    }

    @Test
    public void confirmHandsTheDiceOver() {
        App.settings.setConfirmTurnEnabled(true);
        start("Alice", "Bob");
        table.open();
        int mover = table.player();
        table.playTurn();
        // With confirmation on, the turn stays with the mover after the last checker until confirm
        // is tapped.
        assertEquals(mover, table.player());
        assertEquals(View.VISIBLE, table.confirmButton().getVisibility());
        table.tap(table.confirmButton());
        // The player flips sign, from -1 to 1 or back.
        assertEquals(-mover, table.player());
        assertEquals("AwaitRoll", table.state());
    }

    @Test
    public void computerReplies() {
        start("Alice", COMPUTER);
        table.open();
        idle(3000);
        // If Alice won the opening she plays it first, so the computer gets a turn.
        if (table.state().equals("AwaitMove"))
            table.playTurn();
        // the computer may double first: Alice takes
        for (int i = 0; i < 3 && !table.state().equals("AwaitRoll"); i++) {
            if (ShadowDialog.getLatestDialog().isShowing())
                answer(true);
            idle(3000);
        }
        assertEquals(-1, table.player());
        assertEquals("AwaitRoll", table.state());
        // 167 is each side's starting pip count, so a lower count for red shows that the computer
        // moved.
        assertTrue(table.pip(1) < 167);
    }

    @Test
    public void doubleOfferedTakenAndDropped() {
        start("Alice", "Bob");
        table.open();
        table.playTurn();
        int doubler = table.player();
        table.tap(table.cubeNode());
        // Accepting sets the cube to 2 and leaves the doubler on roll.
        answer(true);
        assertEquals(2, table.cube());
        assertEquals(doubler, table.player());
        assertEquals("AwaitRoll", table.state());
        // The doubler rolls and plays, which passes the turn to the taker.
        table.tap(table.diceNode());
        table.playTurn();
        // the taker owns the cube and redoubles; the first doubler drops
        table.tap(table.cubeNode());
        answer(false);
        // Dropping the redouble gives the taker the game at the cube's current value of 2.
        assertEquals(2, table.score(-doubler));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.prompt).contains("2 points"));
    }

    @Test
    public void pauseMenuContinuesForfeitsAndQuits() {
        start("Alice", "Bob");
        table.open();
        table.tap(table.pauseButton());
        // The pause menu is inflated into the board's layer, and its continue button exists only
        // while the menu is open.
        View menu = table.layer.findViewById(R.id.continue_play_button);
        assertNotNull(menu);
        table.tap(menu);
        // Continuing removes the menu from the layer again.
        assertEquals(null, table.layer.findViewById(R.id.continue_play_button));
        assertTrue(table.pauseButton().isEnabled());
        table.tap(table.pauseButton());
        table.tap(table.layer.findViewById(R.id.menu_button));
        assertEquals(controller.get().getString(R.string.lib_really_quit), text(ShadowDialog.getLatestDialog(), R.id.prompt));
        // Saying no to the quit question keeps the match, so the forfeit can be tried next.
        answer(false);
        // Forfeit gives the match to the other side at once
        int loser = table.player();
        table.tap(table.layer.findViewById(R.id.forfeit_button));
        // Lets the forfeit confirmation dialog appear before it is answered.
        idle(500);
        answer(true);
        Intent result = started(controller.get());
        assertEquals(MatchResultActivity.class.getName(), result.getComponent().getClassName());
        // results[0] depends on who forfeited: 1 when the player on move was green, 0 when it was
        // red.
        assertEquals(loser == -1 ? 1 : 0, result.getIntArrayExtra("results")[0]);
        // the menu's quit
        start("Alice", "Bob");
        table.open();
        table.tap(table.pauseButton());
        table.tap(table.layer.findViewById(R.id.menu_button));
        answer(true);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void liveDiceAreEnteredByHand() {
        App.settings.setLiveDiceEnabled(true);
        start("Alice", "Bob");
        table.tap(table.diceNode());
        // With live dice the dice tap opens a picker; die_1_5 and die_2_3 enter 5 and 3 as the
        // real dice showed.
        table.tap(table.layer.findViewById(R.id.die_1_5));
        table.tap(table.layer.findViewById(R.id.die_2_3));
        table.tap(table.layer.findViewById(R.id.ok_button));
        // The first die counts for green, so 5 against 3 lets Alice start.
        assertEquals("Alice starts.", text(ShadowDialog.getLatestDialog(), R.id.prompt));
        answer(true);
        // The opening dice become Alice's first roll.
        assertEquals(Arrays.asList(5, 3), table.dice());
        assertEquals("AwaitMove", table.state());
    }

    @Test
    public void randomOrgDiceComeFromTheNetBuffer() {
        App.settings.setRandomOrgNumbersEnabled(true);
        start("Alice", "Bob");
        table.open();
        controller.pause().stop().destroy();
        // 120 numbers were fetched; the opening used two per try and the rest is kept
        File rest = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".r");
        // Each opening try takes a pair, so an even count stays: one try leaves 118, two leave
        // 116.
        assertTrue(rest.length() > 0 && rest.length() <= 118 && rest.length() % 2 == 0);
        // Cleared so that a later resume() does not run the destroyed screen's lifecycle again.
        controller = null;
    }

    @Test
    public void tutorShowsTheBestMoveAndRatesTheTurn() {
        App.settings.setTutorEnabled(true);
        start("Alice", "Bob");
        table.open();
        // Waits up to 50 steps of 100 for the tutor's analysis to enable the best-move button.
        for (int i = 0; i < 50 && !table.tutor(3).isEnabled(); i++)
            idle(100);
        assertTrue(table.tutor(3).isEnabled());
        table.tap(table.tutor(3));
        // Showing the best move fades in a fake checker on the board.
        assertTrue(table.fakeToken().getAlpha() > 0);
        idle(2000);
        int mover = table.player();
        table.playTurn();
        // After the turn the rating is shown, and tapping tutor(2) hands the dice over, as the
        // player flip confirms.
        assertEquals(View.VISIBLE, table.tutor(1).getVisibility());
        table.tap(table.tutor(2));
        assertEquals(-mover, table.player());
    }

    @Test
    public void lastCheckerOffEndsTheGameAndTheNextGameStarts() throws Exception {
        // Green has one checker on point 0 and 14 already off at 26; all 15 red checkers sit on
        // point 18, so red has none off.
        int[] points = new int[28];
        points[0] = -1;
        points[26] = -14;
        points[18] = 15;
        // Green is on roll, turnState 0 waits for the roll, and the saved last roll is 1 and 1.
        resumeWith(points, -1, 0, 1, 1);
        assertEquals("AwaitRoll", table.state());
        table.tap(table.diceNode());
        // Any roll bears off the last green checker and ends the game.
        table.playTurn();
        // a gammon: red has none off
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.prompt).startsWith("Alice wins: Gammon"));
        answer(true);
        // The gammon is worth two points to Alice.
        assertEquals(2, table.score(-1));
        assertEquals("AwaitStartRoll1", table.state());
        // The next game starts from the opening position, so green's pip count is back at 167.
        assertEquals(167, table.pip(-1));
    }

    @Test
    public void bearingOffBelowBothDiceUsesTheSmallerDie() throws Exception {
        // Green has two checkers on point 0 and 13 off; turnState 1 waits for a move with 5 and 3.
        int[] points = new int[28];
        points[0] = -2;
        points[26] = -13;
        points[18] = 15;
        resumeWith(points, -1, 1, 5, 3);
        // Bearing off from point 0 uses the smaller die, the 3, and leaves the 5.
        table.tap(table.top(0));
        table.tap(table.node(26));
        assertEquals(-14, (int) table.points().get(26));
        assertEquals(Arrays.asList(5), table.dice());
    }

    @Test
    public void matchEndShowsTheResult() {
        // A one-point match ends with its first game.
        App.settings.setTournamentLength(1);
        start("Alice", "Bob");
        int winner = doubleAndDrop();
        // Accepting the game-end dialog starts MatchResultActivity.
        answer(true);
        Intent intent = started(controller.get());
        assertEquals(1, intent.getIntExtra("length", 0));
        // results[0] is 2 when green won and 3 when red won.
        assertEquals(winner == -1 ? 2 : 3, intent.getIntArrayExtra("results")[0]);
        MatchResultActivity result = Robolectric.buildActivity(MatchResultActivity.class, intent).setup().get();
        assertEquals("Alice", ((TextView) result.findViewById(R.id.name_1)).getText().toString());
        assertEquals("Bob", ((TextView) result.findViewById(R.id.name_2)).getText().toString());
        // score_1 shows green's points: 1 if Alice won the game, 0 if Bob did.
        assertEquals(winner == -1 ? "1" : "0", ((TextView) result.findViewById(R.id.score_1)).getText().toString());
        result.findViewById(R.id.ok_button).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void statisticsOfBothPlayersChange() {
        App.settings.setTournamentLength(1);
        start("Alice", "Bob");
        // doubleAndDrop returns the winner's side, and the matching stored user is fetched.
        User winner = doubleAndDrop() == -1 ? User.get("Alice") : User.get("Bob");
        User loser = winner.toString().equals("Alice") ? User.get("Bob") : User.get("Alice");
        assertEquals(1, winner.getWonRounds());
        assertEquals(1, loser.getLostRounds());
        assertEquals(1, winner.getWonTournaments());
        assertEquals(1, loser.getLostTournaments());
        assertEquals(1, winner.getOfflineStreak());
        // The rating now ranks the winner above the loser.
        assertTrue(winner.getElo() > loser.getElo());
    }

    @Test
    public void savedMatchIsListedWithItsPictureAndResumes() {
        start("Alice", "Bob");
        table.open();
        table.playTurn();
        Vector<Integer> points = table.points();
        int player = table.player();
        save(".save.png");
        controller.pause().stop().destroy();
        controller = null;
        PlayOfflineActivity offline = Robolectric.buildActivity(PlayOfflineActivity.class).setup().get();
        GridView grid = offline.findViewById(R.id.list);
        // Exactly one saved match is listed.
        assertEquals(1, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Alice", ((TextView) tile.findViewById(R.id.name_white)).getText().toString());
        // The tile shows green as white and red as black, so pip_black holds red's pip count.
        assertEquals(Integer.toString(table.pip(1)), ((TextView) tile.findViewById(R.id.pip_black)).getText().toString());
        assertNotNull(((ImageView) tile.findViewById(R.id.image)).getDrawable());
        // Clicking the tile starts MatchActivity inside a transition intent; started() unwraps it
        // and resume() builds it.
        grid.performItemClick(tile, 0, 0);
        resume(started(offline));
        assertEquals(points, table.points());
        assertEquals(player, table.player());
        // the next human rolls their own dice
        assertEquals("AwaitRoll", table.state());
        // a match whose save is gone closes its screen
        resume(new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class).putExtra("matchID", "1"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void redEntersFromTheBarAndMovesOnInOneTap() throws Exception {
        int[] points = {1, 0, 0, 0, 0, -5, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2, 0, 1, 0, 0};
        // Red is to move, with turnState 1, and the dice are 1 and 3.
        resumeWith(points, 1, 1, 1, 3);
        assertEquals("AwaitMove", table.state());
        // one red checker on the bar, dice 1 and 3: entering with the 1 and going on with the 3
        // ends on point 3, which only the two dice together reach
        table.tap(table.top(25));
        table.tap(table.node(3));
        assertEquals(0, (int) table.points().get(25));
        assertEquals(1, (int) table.points().get(3));
        // The single tap pair used both dice, so none remain.
        assertEquals(0, table.dice().size());
    }
}

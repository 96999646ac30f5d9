package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.exjni.Table.answer;
import static com.ixredex.game.backgammon.exjni.Table.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Vector;

/** The game screen, started as PlayOfflineActivity starts it, played through the board's taps. */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {

    private static final String COMPUTER = "\u007fMedium";

    private MatchActivity activity;
    private Table table;

    @Before
    public void settings() {
        App.settings.setSpeed(0.1f);
        App.settings.setAutomaticMovesEnabled(false);
        App.settings.setShowPossibleMovesEnabled(true);
        App.settings.setDoublingDiceEnabled(true);
        App.settings.setTournamentLength(3);
        // the ad consent is asked once; it is answered
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0).edit().putBoolean("personalised", false).commit();
    }

    /** As PlayOfflineActivity's start button: names in the preferences, then MatchActivity. */
    private Table start(String green, String red) {
        App.settings.setPlayer1Human(!green.equals(COMPUTER));
        App.settings.setPlayer2Human(!red.equals(COMPUTER));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("greenPlayerName", green).putString("redPlayerName", red).commit();
        return resume(new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class));
    }

    private Table resume(Intent intent) {
        activity = Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
        idle(500);
        return table = new Table(activity);
    }

    /** Waits for the background writer, then reads the match's save. */
    private File save(String suffix) {
        shadowOf(Utils.BACKGROUND_HANDLER.getLooper()).idle();
        File[] saves = new File(activity.getApplicationInfo().dataDir).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, saves.length);
        return saves[0];
    }

    @Test
    public void openingRollDecidesWhoStarts() {
        start("Alice", COMPUTER);
        assertEquals("AwaitStartRoll1", table.state());
        String text = table.open();
        assertTrue(text, text.endsWith("starts."));
        idle(3000);
        // Alice moves with the opening dice, or the computer has already played them
        assertEquals(text.startsWith("Alice") ? "AwaitMove" : "AwaitRoll", table.state());
        assertEquals(-1, table.player());
    }

    @Test
    public void rollGivesTheDiceAndSavesTheMatch() {
        start("Alice", "Bob");
        table.open();
        table.playTurn();
        assertEquals("AwaitRoll", table.state());
        table.tap(table.diceNode());
        assertEquals("AwaitMove", table.state());
        Vector<Integer> dice = table.dice();
        assertTrue(dice.size() == 2 || dice.size() == 4 && dice.get(0).equals(dice.get(3)));
        assertTrue(save(".save.json").length() > 0);
        assertTrue(save(".save.png").length() > 0);
    }

    @Test
    public void moveByTap() {
        start("Alice", "Bob");
        table.open();
        Vector<Integer> before = table.points();
        int[] move = table.moveByTap();
        assertEquals(before.get(move[0]) - table.player(), (int) table.points().get(move[0]));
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
}

/*
 * Tests the statistics screens, the options screen and the first-start tutorial. It uses
 * MenuScreensTest's open(), tap() and text() helpers and TestSupport's dialog(), idle() and
 * next(). Each test opens its screen from a main-menu button id and acts through taps. It then
 * checks both the views and the stored values, reading options back from the default preferences
 * after the options screen is destroyed.
 */
package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.MenuScreensTest.open;
import static com.ixredex.game.backgammon.MenuScreensTest.str;
import static com.ixredex.game.backgammon.MenuScreensTest.tap;
import static com.ixredex.game.backgammon.MenuScreensTest.text;
import static com.ixredex.game.backgammon.TestSupport.dialog;
import static com.ixredex.game.backgammon.TestSupport.idle;
import static com.ixredex.game.backgammon.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The statistics, the options and the first-start tutorial. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensOptionsTest {

    /**
     * The default shared preferences, read back after the options screen is gone.
     */
    private SharedPreferences prefs;

    @Before
    public void newUser() {
        TestSupport.adChoiceMade();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void statisticsOfEveryUserThenOneUsersFiguresAndReset() {
        User anna = User.get("Anna");
        // Three won and one lost game make four games, 75% of them won.
        anna.setInt("WonGames", 3);
        anna.setInt("LostGames", 1);
        UserStatisticsOverviewActivity overview = open(R.id.statistics, UserStatisticsOverviewActivity.class).get();
        GridView grid = overview.findViewById(R.id.gridview);
        // Cells 0 to 3 are for users, with Anna first; each Computer value has its cell at 4 plus
        // its ordinal.
        assertEquals(8, grid.getChildCount());
        assertEquals("Anna", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
        for (Computer computer : Computer.values()) {
            View cell = grid.getChildAt(4 + computer.ordinal());
            assertEquals(View.VISIBLE, cell.getVisibility());
            assertEquals(User.get(computer.id()).toString(), ((TextView) cell.findViewById(R.id.name)).getText().toString());
        }

        assertTrue(grid.getChildAt(0).performClick());
        UserStatisticsActivity stats = next(overview, UserStatisticsActivity.class);
        assertEquals("Anna", ((TextView) stats.findViewById(R.id.name)).getText().toString());
        View games = stats.findViewById(R.id.games);
        // percent_text holds the number of games, 3 + 1 = 4.
        assertEquals("4", ((TextView) games.findViewById(R.id.percent_text)).getText().toString());
        // Three of four games won gives 75.0%, formatted in the default locale.
        assertEquals(String.format("%.1f%%", 75f), ((TextView) games.findViewById(R.id.won)).getText().toString());
        // The progress bar counts 1000 for 100%, so 75% shows as 750.
        assertEquals(750, ((ProgressBar) games.findViewById(R.id.progress)).getProgress());

        assertTrue(stats.findViewById(R.id.button).performClick());
        assertEquals(str(R.string.Do_you_realy_want_to_reset_the_statistics_from_this_user), text(dialog(), R.id.prompt));
        assertTrue(dialog().findViewById(R.id.yes).performClick());
        // The reset shows at once in the same view and in the stored user.
        assertEquals("0", ((TextView) games.findViewById(R.id.percent_text)).getText().toString());
        assertEquals(0, User.get("Anna").getWonRounds());
    }

    /** Design, mode, switches (the tutor on a trial), speed and volume: stored on leaving, read back as the app reads them. */
    @Test
    public void optionsAreKeptOnLeavingAndReadBack() {
        ActivityController<MainPreferenceActivity> controller = open(R.id.settings, MainPreferenceActivity.class);
        MainPreferenceActivity options = controller.get();
        View designs = ((ViewGroup) options.findViewById(R.id.design)).getChildAt(0);
        assertEquals(14, ((AdapterView<?>) designs).getAdapter().getCount());
        // Tapping at 0.9 of the design list's width picks the design read back as theme 1 below.
        tap(designs, 0.9f);
        // Changing the design cross-fades the window background through a TransitionDrawable.
        assertTrue(options.getWindow().getDecorView().getBackground() instanceof TransitionDrawable);
        options.findViewById(R.id.layout_tavla).performClick();
        options.findViewById(R.id.doubling_dice).performClick();
        options.findViewById(R.id.move_auto).performClick();
        CompoundButton tutor = options.findViewById(R.id.tutor_switch);
        // The tutor is not bought, so switching it on uses a trial, and a dialog reports the
        // trials left.
        tutor.performClick();
        assertTrue(tutor.isChecked());
        assertEquals(str(R.string.You_can_use_the_tutor_trial_another_number_times).replace("#number#", "3"), text(dialog(), R.id.prompt));
        // The speed bar at 0.8 of its width shows 0.8, while the speed read back below is 0.2.
        tap(options.findViewById(R.id.speed_seekbar), 0.8f);
        tap(options.findViewById(R.id.volume_seekbar), 0f);
        assertEquals(String.format("%.1f", 0.8f), ((TextView) options.findViewById(R.id.speed_text)).getText().toString());

        // Finishing before destroying lets the screen store its options as it does when the user
        // leaves.
        options.finish();
        controller.pause().stop().destroy();
        assertEquals("tavla", prefs.getString("mode", null));
        // A new Settings over the same context reads what was stored rather than what App.settings
        // holds.
        MainPreferenceActivity.Settings read = new MainPreferenceActivity.Settings(options);
        assertTrue(read.isTavlaModeEnabled());
        assertEquals(1, read.getTheme());
        assertEquals(1, DesignAdapter.getTheme(options));
        assertFalse(read.isDoublingDiceEnabled());
        assertTrue(read.isAutomaticMovesEnabled());
        assertTrue(read.isTutorEnabled());
        assertEquals(0.2f, read.getSpeed(), 1e-6f);
        assertEquals(0f, read.getVolume(), 0f);
    }

    @Test
    public void tutorWithoutProductOrTrialsSpringsBackAndOffersIt() {
        // Uses up all three tutor trials.
        for (int i = 0; i < 3; i++) Product.TUTOR.consume();
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        CompoundButton tutor = options.findViewById(R.id.tutor_switch);
        tutor.performClick();
        // The switch springs back and the setting stays off; the product offer opens instead.
        assertFalse(tutor.isChecked());
        assertFalse(App.settings.isTutorEnabled());
        assertEquals(Product.TUTOR.title().toString(), text(dialog(), R.id.product_popup_title));
    }

    @Test
    public void expertWithoutProductOrTrialsSnapsBackInTheOptions() {
        for (int i = 0; i < 3; i++) Product.EXPERT.consume();
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        SeekBar bar = options.findViewById(R.id.difficulty_seekbar);
        tap(bar, 1f);
        // A tap at the far end would pick the top difficulty, but the bar snaps back to 30, which
        // is difficulty 3.0, and ends disabled.
        assertEquals(30, bar.getProgress());
        assertEquals(3.0f, App.settings.getDifficulty(), 0f);
        assertEquals(Product.EXPERT.title().toString(), text(dialog(), R.id.product_popup_title));
        assertFalse(bar.isEnabled());
    }

    @Test
    public void infoButtonsExplainAndAdSettingsAsk() {
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        int[][] infos = {{R.id.info_difficulty, R.string.Difficulty, R.string.Change_the_difficulty},
                {R.id.info_speed, R.string.Speed, R.string.Choose_how_fast_your_game_will_be_running},
                {R.id.info_sound, R.string.Volume, R.string.Set_the_volume_of_your_game},
                {R.id.info_tutor, R.string.Tutor, R.string.The_tutor_rates_the_last_move_and_can_show_you_the_best_move},
                {R.id.info_doubling, R.string.Doubling_Cube, R.string.Enables_the_Doubling_Cube},
                {R.id.info_show_moves, R.string.Show_Possible_Moves, R.string.Highlights_possible_moves},
                {R.id.info_auto_moves, R.string.Automatic_moves, R.string.If_no_other_move_is_possible_you_will_do_it_automatically},
                {R.id.info_random, R.string.Randomorg_numbers, R.string.The_dice_numbers_will_be_received_from_Randomorg},
                {R.id.info_live_roll, R.string.Live_roll, R.string.Allows_you_to_roll_with_real_dices},
                {R.id.info_confirm_turn, R.string.Confirm_turn, R.string.Before_you_give_the_dices_to_your_opponent_you_need_to_confirm_your_turn},
                {R.id.info_vibrate_on_turn, R.string.Move_vibration, R.string.Your_device_will_vibrate_at_each_turn},
                {R.id.info_sound_on_turn, R.string.Move_sound, R.string.Your_device_will_make_a_sound_at_each_turn}};
        // Each row holds the info button, the expected title and the expected text; the dialog is
        // dismissed so the next lookup finds the new one.
        for (int[] info : infos) {
            assertTrue(options.findViewById(info[0]).performClick());
            assertEquals(str(info[1]), text(dialog(), R.id.title));
            assertEquals(str(info[2]), text(dialog(), R.id.prompt));
            dialog().dismiss();
        }
        assertTrue(options.findViewById(R.id.ad_settings).performClick());
        // Ad settings open a platform AlertDialog rather than the app's own dialog layout.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstStartShowsTheTutorialPage() {
        // On a first start, building MainActivity and then idling brings up the tutorial dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        android.app.Dialog tutorial = dialog();
        ViewGroup pager = tutorial.findViewById(R.id.pager);
        // The page shows the tavla mode's title and description.
        assertEquals(str(R.string.tavla_title), ((TextView) pager.findViewById(R.id.title)).getText().toString());
        assertEquals(str(R.string.tavla_desc), ((TextView) pager.findViewById(R.id.text)).getText().toString());
        assertEquals(str(R.string.OK), text(tutorial, R.id.skip));
        // The page is marked as shown as soon as it appears, before it is closed.
        assertTrue(prefs.getBoolean("tavla_displayed", false));
        tutorial.findViewById(R.id.skip).performClick();
        assertFalse(tutorial.isShowing());
    }
}

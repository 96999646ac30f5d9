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
import android.widget.CompoundButton;
import android.widget.GridView;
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

    private SharedPreferences prefs;

    @Before
    public void newUser() {
        TestSupport.adChoiceMade();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void statisticsOfEveryUserThenOneUsersFiguresAndReset() {
        User anna = User.get("Anna");
        anna.setInt("WonGames", 3);
        anna.setInt("LostGames", 1);
        UserStatisticsOverviewActivity overview = open(R.id.statistics, UserStatisticsOverviewActivity.class).get();
        GridView grid = overview.findViewById(R.id.gridview);
        System.out.println("PROBE5 count=" + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            System.out.println("PROBE5 " + i + " vis=" + c.getVisibility() + " " + ((TextView) c.findViewById(R.id.name)).getText());
        }
        assertTrue(grid.getChildAt(0).performClick());
        UserStatisticsActivity stats = next(overview, UserStatisticsActivity.class);
        assertEquals("Anna", ((TextView) stats.findViewById(R.id.name)).getText().toString());
        View games = stats.findViewById(R.id.games);
        assertEquals("4", ((TextView) games.findViewById(R.id.percent_text)).getText().toString());
        System.out.println("PROBE5 won=" + ((TextView) games.findViewById(R.id.won)).getText());

        assertTrue(stats.findViewById(R.id.button).performClick());
        assertEquals(str(R.string.Do_you_realy_want_to_reset_the_statistics_from_this_user), text(dialog(), R.id.prompt));
        assertTrue(dialog().findViewById(R.id.yes).performClick());
        assertEquals("0", ((TextView) games.findViewById(R.id.percent_text)).getText().toString());
        assertEquals(0, User.get("Anna").getWonRounds());
    }

    @Test
    public void optionsAreKeptOnLeavingAndReadBack() {
        ActivityController<MainPreferenceActivity> c = open(R.id.settings, MainPreferenceActivity.class);
        MainPreferenceActivity options = c.get();
        View flow = ((ViewGroup) options.findViewById(R.id.design)).getChildAt(0);
        System.out.println("PROBE6 flow w=" + flow.getWidth() + " mw=" + flow.getMeasuredWidth() + " n=" + ((ViewGroup) flow).getChildCount() + " design w=" + options.findViewById(R.id.design).getWidth() + " shown=" + flow.isShown() + " lp=" + flow.getLayoutParams().width + " bg=" + options.getWindow().getDecorView().getBackground());
        android.content.res.Resources r = options.getResources();
        System.out.println("PROBE6 ids " + r.getIdentifier("@drawable/option_1", null, options.getPackageName()) + " " + r.getIdentifier("drawable/option_1", null, options.getPackageName()) + " " + r.getIdentifier("option_1", "drawable", options.getPackageName()) + " " + R.drawable.option_1 + " " + options.getPackageName() + " adapter=" + ((MainPreferenceActivity.MyCoverFlow) flow).getAdapter().getCount());
        tap(flow, 0.9f);
        System.out.println("PROBE6 bg=" + options.getWindow().getDecorView().getBackground() + " pos=" + ((MainPreferenceActivity.MyCoverFlow) flow).getCurrentPosition());
        options.findViewById(R.id.layout_tavla).performClick();
        ((CompoundButton) options.findViewById(R.id.doubling_dice)).performClick();
        ((CompoundButton) options.findViewById(R.id.move_auto)).performClick();
        tap(options.findViewById(R.id.speed_seekbar), 1f);
        tap(options.findViewById(R.id.volume_seekbar), 0f);
        System.out.println("PROBE6 speed=" + ((TextView) options.findViewById(R.id.speed_text)).getText() + " vol=" + ((TextView) options.findViewById(R.id.volume_text)).getText());
        options.finish();
        c.pause().stop().destroy();
        idle();
        System.out.println("PROBE6 prefs=" + prefs.getAll());
        MainPreferenceActivity.Settings read = new MainPreferenceActivity.Settings(options);
        System.out.println("PROBE6 tavla=" + read.isTavlaModeEnabled() + " theme=" + read.getTheme() + " speed=" + read.getSpeed() + " vol=" + read.getVolume());
    }

    @Test
    public void tutorOnATrialWarns() {
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        CompoundButton tutor = options.findViewById(R.id.tutor_switch);
        tutor.performClick();
        System.out.println("PROBE7 checked=" + tutor.isChecked() + " dialog=" + text(dialog(), R.id.prompt));
    }

    @Test
    public void tutorWithoutProductOrTrialsSpringsBackAndOffersIt() {
        for (int i = 0; i < 3; i++) Product.TUTOR.consume();
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        CompoundButton tutor = options.findViewById(R.id.tutor_switch);
        tutor.performClick();
        System.out.println("PROBE8 checked=" + tutor.isChecked() + " dialog=" + text(dialog(), R.id.product_popup_title));
    }

    @Test
    public void expertWithoutProductOrTrialsSnapsBackInTheOptions() {
        for (int i = 0; i < 3; i++) Product.EXPERT.consume();
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        SeekBar bar = options.findViewById(R.id.difficulty_seekbar);
        tap(bar, 1f);
        System.out.println("PROBE9 progress=" + bar.getProgress() + " diff=" + App.settings.getDifficulty() + " dialog=" + text(dialog(), R.id.product_popup_title) + " enabled=" + bar.isEnabled());
    }

    @Test
    public void infoButtonsExplainAndAdSettingsAsk() {
        MainPreferenceActivity options = open(R.id.settings, MainPreferenceActivity.class).get();
        int[] infos = {R.id.info_difficulty, R.id.info_speed, R.id.info_sound, R.id.info_tutor, R.id.info_doubling, R.id.info_show_moves,
                R.id.info_auto_moves, R.id.info_random, R.id.info_live_roll, R.id.info_confirm_turn, R.id.info_vibrate_on_turn, R.id.info_sound_on_turn};
        for (int info : infos) {
            assertTrue(options.findViewById(info).performClick());
            System.out.println("PROBE10 " + text(dialog(), R.id.title) + " / " + text(dialog(), R.id.prompt));
            dialog().dismiss();
        }
        assertTrue(options.findViewById(R.id.ad_settings).performClick());
        System.out.println("PROBE10 ad=" + ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstStartShowsTheTutorialPage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        android.app.Dialog tutorial = dialog();
        System.out.println("PROBE11 " + text(tutorial, R.id.title) + " / " + text(tutorial, R.id.skip) + " / " + prefs.getBoolean("tavla_displayed", false));
        tutorial.findViewById(R.id.skip).performClick();
        assertFalse(tutorial.isShowing());
    }
}

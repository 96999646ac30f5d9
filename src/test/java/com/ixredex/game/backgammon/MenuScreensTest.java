/*
 * Drives the new-match screen and the user list through Robolectric the way a user would. open()
 * starts the main menu, clicks a tile and builds the started screen from the recorded intent. When
 * a list screen finishes, returnResult hands its result back to the caller. Each test then checks
 * what the screens show and what they write to App.settings and the default SharedPreferences:
 * names, which seat is the computer, difficulty, match length, the saved-match toggle, and adding,
 * picking and deleting users.
 */
package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.TestSupport.dialog;
import static com.ixredex.game.backgammon.TestSupport.idle;
import static com.ixredex.game.backgammon.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The new-match screen and the user list it opens for the names; shared steps for MenuScreensOptionsTest. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Default preferences of the test application; tests read greenPlayerName, redPlayerName,
     * tournament and difficulty here to see what the screens stored.
     */
    private SharedPreferences prefs;

    @Before
    public void newUser() {
        // Runs before any screen is opened, so every test starts with the ad choice recorded
        // through TestSupport.
        TestSupport.adChoiceMade();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The main menu's tile opens the screen, as the user opens it. */
    static <T extends Activity> ActivityController<T> open(int tile, Class<T> screen) {
        // setup() runs create, start and resume; idle() then drains the main looper so work posted
        // during startup is done before the tile is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(main.findViewById(tile).performClick());
        // performClick only records the start in the shadow and creates nothing. The screen is
        // therefore built here from that intent, so its extras reach the new activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails if the tile started some other screen; getNextStartedActivity also consumes the
        // intent, so later calls see only newer starts.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** A finger down and up on the view at the given fraction of its width. */
    static void tap(View view, float fraction) {
        // Both events share the down time t and the up comes 50 ms later. The x coordinate scales
        // with width: fraction 1 on a 200 px bar gives x = 200, the right end, and y is the
        // vertical middle.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Listener work that the touch posts to the looper runs before the caller asserts.
        idle();
    }

    /** The screen that caller started for a result is done: its result goes back to caller. */
    static void returnResult(android.app.Activity caller, android.app.Activity done) {
        // The done screen must have called finish itself; otherwise its flow never ended and no
        // result exists yet.
        assertTrue(done.isFinishing());
        // Robolectric does not deliver results by itself. receiveResult matches done's intent
        // against the request caller made and calls caller's onActivityResult with the result code
        // and data.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static String text(android.app.Dialog dialog, int id) {
        // Throws if the id is missing from the dialog or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        // Resolved against the app, so assertions follow the same resources the screens use.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private UserListActivity nameButton(PlayOfflineActivity play, int button) {
        // Clicking a name button must start the user list; next() asserts that and returns the new
        // screen.
        assertTrue(play.findViewById(button).performClick());
        return next(play, UserListActivity.class);
    }

    @Test
    public void namesFromTheUserListThenStartGoesThroughTheTransitionToTheMatch() {
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        TextView name1 = play.findViewById(R.id.player_1_name);
        // A fresh user has no name set, so the button shows the placeholder text.
        assertEquals(str(R.string.Select_player), name1.getText().toString());

        UserListActivity list = nameButton(play, R.id.player_1_name);
        GridView grid = list.findViewById(R.id.list);
        // The add row is always the last child, after every existing user.
        View add = grid.getChildAt(grid.getChildCount() - 1);
        assertTrue(add.findViewById(R.id.add).performClick());
        EditText field = add.findViewById(R.id.name_edit);
        field.setText("Anna");
        // The Done action saves the typed name and finishes the list, which returnResult then
        // checks.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnResult(play, list);
        assertEquals("Anna", name1.getText().toString());
        // The new user is stored as well as shown: it is the first entry of User.list(false).
        assertEquals("Anna", User.list(false)[0].toString());

        assertTrue(play.findViewById(R.id.tournamentStart).performClick());
        // Start writes player 1's name under greenPlayerName and the computer seat's id under
        // redPlayerName. That id comes from Computer.fromNoise of the current difficulty.
        assertEquals("Anna", prefs.getString("greenPlayerName", null));
        assertEquals(Computer.fromNoise(App.settings.getDifficulty()).id(), prefs.getString("redPlayerName", null));
        assertTrue(play.isFinishing());
        TransitionActivity transition = next(play, TransitionActivity.class);
        // The transition starts nothing at once; only after 2000 ms of looper time does it finish
        // and start MatchActivity.
        assertNull(shadowOf(transition).getNextStartedActivity());
        TestSupport.idleFor(2000);
        assertTrue(transition.isFinishing());
        Intent match = shadowOf(transition).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
    }

    @Test
    public void startWithoutANameShowsItsMessage() {
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        // With no name set, Start shows the prompt dialog and neither finishes the screen nor
        // starts another.
        assertTrue(play.findViewById(R.id.tournamentStart).performClick());
        assertTrue(dialog().isShowing());
        assertEquals(str(R.string.Please_set_your_name_first), text(dialog(), R.id.prompt));
        assertFalse(play.isFinishing());
        assertNull(shadowOf(play).getNextStartedActivity());
    }

    @Test
    public void atMostOneSeatIsTheComputer() {
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        CompoundButton seat1 = play.findViewById(R.id.player_1_species), seat2 = play.findViewById(R.id.player_2_species);
        // By default seat 2 is the computer.
        assertTrue(seat2.isChecked());
        // Checking seat 1 unchecks seat 2, so at most one seat is the computer. The computer
        // seat's name button is disabled and labelled Computer, and App.settings follows the
        // switch.
        seat1.performClick();
        assertTrue(seat1.isChecked());
        assertFalse(seat2.isChecked());
        assertFalse(play.findViewById(R.id.player_1_name).isEnabled());
        assertTrue(play.findViewById(R.id.player_2_name).isEnabled());
        assertTrue(((TextView) play.findViewById(R.id.player_1_name)).getText().toString().startsWith(str(R.string.Computer)));
        assertFalse(App.settings.isPlayer1Human());
        assertTrue(App.settings.isPlayer2Human());
    }

    @Test
    public void expertDifficultyOnATrialWarnsAndMatchLengthIsKept() {
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        SeekBar bar = play.findViewById(R.id.difficulty_seekbar);
        // A tap at the right end of the bar selects the top level, 4.0. The label, the seat 2 name
        // and a trial prompt reporting 3 remaining uses all follow.
        tap(bar, 1f);
        assertEquals(4.0f, App.settings.getDifficulty(), 0f);
        assertEquals("4.0", ((TextView) play.findViewById(R.id.difficulty_text)).getText().toString());
        assertEquals(str(R.string.Computer) + " " + str(R.string.Expert), ((TextView) play.findViewById(R.id.player_2_name)).getText().toString());
        assertEquals(str(R.string.You_can_use_the_expert_level_trial_another_number_times).replace("#number#", "3"), text(dialog(), R.id.prompt));
        // Match length is set by the t_5 button and kept in settings.
        play.findViewById(R.id.t_5).performClick();
        assertEquals(5, App.settings.getTournamentLength());
        // finish() is what writes the settings to preferences, under "tournament" and
        // "difficulty".
        play.finish();
        assertEquals(5, prefs.getInt("tournament", 0));
        assertEquals(4.0f, prefs.getFloat("difficulty", 0), 0f);
    }

    @Test
    public void expertWithoutProductOrTrialsSnapsBackAndOffersIt() {
        // Three consumes spend the expert trials, so none remain when the screen opens.
        for (int i = 0; i < 3; i++) Product.EXPERT.consume();
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        SeekBar bar = play.findViewById(R.id.difficulty_seekbar);
        tap(bar, 1f);
        // The slider snaps back to progress 30, which goes with difficulty 3.0.
        assertEquals(30, bar.getProgress());
        assertEquals(3.0f, App.settings.getDifficulty(), 0f);
        assertEquals(Product.EXPERT.title().toString(), text(dialog(), R.id.product_popup_title));
        // The bar stays disabled while the product popup is showing and is enabled again once its
        // exit button is pressed.
        assertFalse(bar.isEnabled());
        dialog().findViewById(R.id.product_popup_exit).performClick();
        idle();
        assertTrue(bar.isEnabled());
    }

    @Test
    public void newAndSavedMatchesToggle() {
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        View list = play.findViewById(R.id.list), panel = play.findViewById(R.id.newmatch_container);
        // The saved-match list and the new-match panel are exclusive: showing one sets the other
        // to GONE.
        assertTrue(play.findViewById(R.id.oldmatch).performClick());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(play.findViewById(R.id.newmatch).performClick());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void pickAUserAndDeleteOneAfterConfirmation() {
        // User.get creates the users. Bert is seated as player 2 so the test can check that
        // deleting him clears that seat.
        User.get("Anna");
        User.get("Bert");
        App.settings.setPlayer2Name("Bert");
        PlayOfflineActivity play = open(R.id.play, PlayOfflineActivity.class).get();
        UserListActivity list = nameButton(play, R.id.player_1_name);
        GridView grid = list.findViewById(R.id.list);
        // Bert is the second row, after Anna.
        View bert = grid.getChildAt(1);
        assertEquals("Bert", ((TextView) bert.findViewById(R.id.name)).getText().toString());
        assertTrue(bert.findViewById(R.id.delete).performClick());
        assertEquals(str(R.string.Do_you_realy_want_to_delete_this_user), text(dialog(), R.id.prompt));
        // Nothing is deleted until the confirmation dialog's yes button is pressed.
        assertTrue(dialog().findViewById(R.id.yes).performClick());
        idle();
        assertEquals(1, User.list(false).length);
        // The deleted user was seated, so player 2's name is reset to empty.
        assertEquals("", App.settings.getPlayer2Name());
        // The grid then holds Anna plus the add row.
        assertEquals(2, grid.getChildCount());
        // Clicking a user's row picks that user and finishes the list, with the name as its
        // result.
        assertTrue(grid.getChildAt(0).performClick());
        returnResult(play, list);
        assertEquals("Anna", ((TextView) play.findViewById(R.id.player_1_name)).getText().toString());
    }

    @Test
    public void emptyOrBlankNamesAreRefused() {
        // The list is built with no caller, so only its own checks are under test.
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        idle();
        GridView grid = list.findViewById(R.id.list);
        View add = grid.getChildAt(grid.getChildCount() - 1);
        assertTrue(add.findViewById(R.id.add).performClick());
        EditText field = add.findViewById(R.id.name_edit);
        for (String name : new String[] {"", "   "}) {
            field.setText(name);
            // On a row being edited, this button submits the typed text. Both the empty and the
            // spaces-only name get the set-your-name prompt, and no user is saved.
            assertTrue(add.findViewById(R.id.delete).performClick());
            assertEquals(str(R.string.Please_set_your_name_first), text(dialog(), R.id.prompt));
            dialog().dismiss();
        }
        // The refused names neither close the list nor add a user.
        assertFalse(list.isFinishing());
        assertEquals(0, User.list(false).length);
    }

    private static void scroll(GridView grid, int dy) {
        // dy is split into 40 equal steps (1600 gives 40 px each), with idling after each step so
        // the grid lays out and recycles rows between steps. Any remainder of dy / 40 is dropped
        // by integer division.
        for (int step = 0; step < 40; step++) {
            grid.scrollListBy(dy / 40);
            idle();
        }
    }

    /** Rows reused while the user scrolls: a player row shows its name and delete icon, the add row picks nobody. */
    @Test
    public void rowsScrolledBackShowTheirOwnButtons() {
        // Forty users make the list longer than the screen, so scrolling makes the grid reuse row
        // views.
        for (char c = 'A'; c < 'A' + 40; c++) User.get("Player " + c);
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        idle();
        GridView grid = list.findViewById(R.id.list);
        scroll(grid, 1600);
        // The add row is put into edit mode at the far end, and its view is then reused for player
        // rows when scrolling back.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.add).performClick();
        scroll(grid, -1600);
        // Drawables are compared by ConstantState because each getDrawable call may return a new
        // instance.
        Drawable.ConstantState delete = list.getResources().getDrawable(R.drawable.button_delete).getConstantState();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            assertEquals(View.GONE, row.findViewById(R.id.add).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
            assertEquals(delete, ((ImageView) row.findViewById(R.id.delete)).getDrawable().getConstantState());
        }
        scroll(grid, 1600);
        // After scrolling back down, clicking the add row must not pick anyone, so the list stays
        // open.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        assertFalse(list.isFinishing());
    }
}

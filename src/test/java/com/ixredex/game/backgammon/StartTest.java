/*
 * Robolectric checks of the first screens. The splash test sets a GL ES 2.0 device, builds the
 * splash and finds a showing dialog with prompt text and no next screen, and dismissing that
 * dialog finishes the splash. The menu test clicks each tile, checks that the started intent names
 * the matching screen class, and builds that screen from the same intent. The quit test stores the
 * ad choice first, calls finish() on the menu, and expects a quit dialog whose yes button
 * completes the finish.
 */
package com.ixredex.game.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start (the licence refusal) and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void idle() {
        TestSupport.idle();
    }

    @Test
    public void splashShowsTheLicenceRefusalAndEndsTheApp() {
        // Set before the splash is built, because setup() runs the splash's creation at once.
        TestSupport.openGlDevice();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs posted main-looper work so the dialog is up before it is looked for.
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.prompt)).getText().length() > 0);
        // While the dialog shows, no screen has been started after the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.dismiss();
        idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainMenuTilesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The two arrays run in parallel: a click on tiles[i] must start screens[i].
        int[] tiles = {R.id.play, R.id.statistics, R.id.settings, R.id.info};
        Class<?>[] screens = {PlayOfflineActivity.class, UserStatisticsOverviewActivity.class, MainPreferenceActivity.class, AboutActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(main.findViewById(tiles[i]).performClick());
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building each started screen from its own intent makes a screen that fails to create
            // fail this test too.
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup().get().getWindow().getDecorView());
            // Settles the work the new screen posted before the next tile is clicked.
            idle();
        }
    }

    @Test
    public void backAsksToQuit() {
        // Stored before the menu is built, so the latest dialog after finish() is the quit
        // question and not an ad-consent one.
        TestSupport.adChoiceMade();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Back on this screen ends in finish(): the system answers Back with a request to finish,
        // which Robolectric does not send.
        main.finish();
        idle();
        android.app.Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        // The quit dialog holds the finish back until yes is pressed.
        assertFalse(main.isFinishing());
        quit.findViewById(R.id.yes).performClick();
        assertTrue(main.isFinishing());
        // The menu's views stay in place while the activity finishes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.play).getVisibility());
    }
}

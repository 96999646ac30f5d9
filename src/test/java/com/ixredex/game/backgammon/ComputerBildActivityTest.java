/*
 * Tests the promo code screen, reached by tapping the credits on the about screen. The
 * configuration is fetched from GameServers and shown, the send button stays disabled until a code
 * is typed, and a sent code is refused. until() drives the main looper one task at a time, because
 * the screen keeps re-posting a check, and fails after ten seconds. The test ends by checking that
 * the server saw the redeem request and that no preference key starting with "cb" was written.
 */
package com.ixredex.game.backgammon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.server.GameServers;

/** The promo code screen: configuration from the promo server (stand-in), which refuses every code. */
@RunWith(RobolectricTestRunner.class)
public class ComputerBildActivityTest {

    /**
     * Runs main-looper tasks one at a time until done: the screen re-posts its button check on every
     * pass until a code is sent, so the looper is never idle (idle() and setup()'s visible() would
     * not return).
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(getMainLooper());
        // The deadline is fixed once and the condition is tested before each step, so a condition
        // that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // With no task queued, a short sleep lets other threads post their results; otherwise
            // exactly one task runs, so the endless re-posting cannot trap the loop.
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
    }

    @Test
    public void configurationIsShownAndACodeIsRefused() throws Exception {
        GameServers.start();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Tapping the credits text is the way into the promo screen.
        assertTrue(about.findViewById(R.id.credits).performClick());
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(ComputerBildActivity.class.getName(), intent.getComponent().getClassName());
        // Lifecycle steps are called one by one because setup() would end in visible(), which
        // waits for an idle looper that never comes.
        ComputerBildActivity cb = Robolectric.buildActivity(ComputerBildActivity.class, intent)
                .create().start().postCreate(null).resume().get();

        TextView description = cb.findViewById(R.id.cb_description);
        TextView content = cb.findViewById(R.id.cb_content);
        TextView code = cb.findViewById(R.id.code);
        TextView button = cb.findViewById(R.id.button);
        TextView message = cb.findViewById(R.id.message);
        // The content text is filled only once the configuration fetch has returned.
        until(() -> content.getText().length() > 0);
        assertTrue(description.getText().toString().startsWith("Stand-in promotion"));
        assertEquals("Ad-free version\nTutor", content.getText().toString());
        // Twenty more tasks give the button check several passes over the empty code field before
        // asserting it stays disabled.
        for (int i = 0; i < 20; i++) shadowOf(getMainLooper()).runOneTask();
        assertFalse("no code, no button", button.isEnabled());

        code.setText("TEST-CODE-1");
        // The button is enabled by a later pass of the re-posted check, not by setText itself.
        until(button::isEnabled);
        assertTrue(button.performClick());
        until(() -> message.getText().length() > 0);
        assertEquals("Der Freischalt-Code konnte leider nicht erfolgreich aktiviert werden.", message.getText().toString());
        // GameServers records each request with its path; the redeem path ends with the code that
        // was sent.
        assertTrue(GameServers.requests().contains("backgammon-config.example /redeem/TEST-CODE-1"));
        // A refused code must leave no unlock flag, so every default preference key is checked for
        // the "cb" prefix.
        for (String key : PreferenceManager.getDefaultSharedPreferences(cb).getAll().keySet()) {
            assertFalse("nothing unlocked: " + key, key.startsWith("cb"));
        }
    }
}

/*
 * Checks the AI noise settings end to end. GameServers is started, the BackgammonSettings
 * singleton is cleared by reflection, and App's stored background task is posted again and run to
 * completion on the background looper. The four noise values are then read from the default
 * preferences. Last, new AIController objects built for four difficulty levels must hold the
 * expected noise field, computed from those values.
 */
package com.ixredex.game.backgammon.exjni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.ixredex.Utils;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.util.BackgammonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.GameServers;

/** App's background task loads the AI noise values from the settings server (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AiNoiseSettingsTest {

    @Test
    public void noiseValuesReachThePreferencesAndTheComputerPlayer() throws Exception {
        GameServers.start();
        App app = (App) RuntimeEnvironment.getApplication();
        // A process starts without the singleton; this JVM may still hold one bound to an earlier test's App.
        ReflectionHelpers.setStaticField(BackgammonSettings.class, "instance", null);
        // App.onCreate posted its background task before the test began: run it again, now that the server is up.
        Utils.BACKGROUND_HANDLER.post(ReflectionHelpers.<Runnable>getField(app, "backgroundTask"));
        // The background looper runs until it is empty, so the task's preference writes are done
        // before the reads below.
        shadowOf(Utils.BACKGROUND_HANDLER.getLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default -1 lies outside the expected values, so a key that was never written fails
        // instead of matching.
        assertEquals(0.3f, prefs.getFloat("remobi_noiseEasy", -1), 1e-6);
        assertEquals(0.12f, prefs.getFloat("remobi_noiseMedium", -1), 1e-6);
        assertEquals(0.08f, prefs.getFloat("remobi_noiseHard", -1), 1e-6);
        assertEquals(0.02f, prefs.getFloat("remobi_noiseExpert", -1), 1e-6);

        // difficulty -> noise, as AIController computes it from those values
        float[][] cases = {{1.5f, 0.4f * 0.3f + 0.05f}, {3.0f, 0.5f * 0.12f}, {3.5f, 0.4f * 0.08f}, {4.0f, 0f}};
        for (float[] c : cases) {
            // The noise field is read by reflection, and the 1e-5 tolerance absorbs float rounding
            // in the products.
            assertEquals("difficulty " + c[0], c[1], ReflectionHelpers.<Float>getField(new AIController(c[0]), "noise"), 1e-5);
        }
    }
}

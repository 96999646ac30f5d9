/*
 * Tests the about screen by tapping its buttons and checking what each one starts. tap() clicks a
 * button and polls the main looper for up to ten seconds, because a document comes back from
 * another thread; shown() then builds the started WebActivity and reads the URL its WebView
 * loaded. setUp starts GameServers before each test so document requests get an answer. The
 * server-down test stops them and restarts them in a finally block, so later tests find them
 * running. Fetched documents arrive as base64 data URLs, while help and FAQ are bundled assets.
 */
package com.ixredex.game.backgammon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.server.GameServers;

/** About: documents from the documents server (stand-in), help and FAQ pages, support mail. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * The screen under test, built fresh by setUp for each test.
     */
    private AboutActivity about;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, since a button tap fetches its document from
        // these servers.
        GameServers.start();
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** Taps the button and returns what it starts; a document arrives from AGBClient's thread. */
    private Intent tap(int button) throws InterruptedException {
        // Remembers the dialog already on top, so the loop below stops only on a dialog the tap
        // itself opened.
        android.app.Dialog before = ShadowDialog.getLatestDialog(); // e.g. the ads consent of a first start
        assertTrue(about.findViewById(button).performClick());
        // Polls every 20 ms for at most ten seconds, idling the looper so results posted from the
        // fetching thread are delivered; it stops once an activity was started or a new dialog
        // appeared, and on timeout simply falls through.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (shadowOf(about).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before) break;
        }
        // getNextStartedActivity consumes the intent, so each tap's result is read once; it is
        // null when the tap only showed a dialog.
        return shadowOf(about).getNextStartedActivity();
    }

    /** Opens WebActivity as the app starts it and returns the page its WebView loads. */
    private static String shown(Intent intent) {
        // Fails before building anything if the tap started a screen other than WebActivity.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The shadow records the last URL the WebView was asked to load, without rendering the
        // page.
        return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void privacyLegalAndTermsShowTheFetchedDocument() throws Exception {
        // Buttons and headings pair by index: the i-th button's document must contain the i-th
        // heading.
        int[] buttons = {R.id.privacy, R.id.legal, R.id.terms_of_use};
        String[] headings = {"<h1>Privacy Policy</h1>", "<h1>Legal Notice</h1>", "<h1>Terms of Use</h1>"};
        for (int i = 0; i < buttons.length; i++) {
            String page = shown(tap(buttons[i]));
            String prefix = "data:text/html;charset=utf-8;base64,";
            assertTrue(page, page.startsWith(prefix));
            // Strips the data-URL prefix and decodes the rest as UTF-8, giving back the HTML the
            // screen wrapped.
            String html = new String(Base64.getDecoder().decode(page.substring(prefix.length())), StandardCharsets.UTF_8);
            assertTrue(html, html.contains(headings[i]));
        }
    }

    @Test
    public void serverDownShowsServerUnreachable() throws Exception {
        // With the servers down the fetch fails, so the tap starts nothing and shows the error
        // dialog instead.
        GameServers.stop();
        try {
            assertNull(tap(R.id.privacy));
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(about.getString(R.string.Server_Unreachable_Are_you_connected_to_the_internet),
                    ((TextView) dialog.findViewById(R.id.prompt)).getText().toString());
        } finally {
            // Restarted even when an assertion fails, leaving the servers as setUp expects.
            GameServers.start();
        }
    }

    @Test
    public void creditsAndTheHelpAndFaqPages() throws Exception {
        App app = (App) about.getApplication();
        String credits = ((TextView) about.findViewById(R.id.credits)).getText().toString();
        // The version text is fixed in this expectation, while name and year come from App.
        assertEquals(app.name() + " 5.0.10\n© " + app.year() + ". Thanks for playing!", credits);
        for (String page : new String[] {"help", "faq"}) {
            String url = shown(tap(page.equals("help") ? R.id.help : R.id.faq));
            assertEquals("file:///android_asset/" + page + "/en", url);
            // Opens the same asset path the URL names and checks it holds HTML, so the URL points
            // at a real page.
            try (java.io.InputStream in = about.getAssets().open(page + "/en")) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).toLowerCase().contains("<html"));
            }
        }
    }

    @Test
    public void mailStartsTheSupportMailWithItsReport() throws Exception {
        Intent mail = tap(R.id.mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains(about.getString(R.string.You_current_Settings_)));
        // These values match a fresh install: no ad-free purchase and the classic mode; for
        // difficulty only the label is checked.
        assertTrue(report, report.contains("No ads purchased: false") && report.contains("Gamemode: classic")
                && report.contains("Difficulty: "));
    }
}

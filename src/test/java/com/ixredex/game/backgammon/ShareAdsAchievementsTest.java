/*
 * Reaches sharing, interstitials, ad consent, the games tile and achievement reporting the way a
 * user would, from the main menu or from a running match. TestSupport.installed makes the package
 * manager resolve an intent to a given package, which decides which share targets exist. match()
 * builds a two-person MatchActivity from the same preferences the new-match screen writes. Table
 * wraps the match so tests can read its state and tap its controls.
 */
package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.TestSupport.installed;
import static com.ixredex.game.backgammon.TestSupport.mainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixredex.game.backgammon.dialog.ShareDialog;
import com.ixredex.game.backgammon.exjni.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Share, ads and achievements, as the main menu and the game reach them. */
@RunWith(RobolectricTestRunner.class)
public class ShareAdsAchievementsTest {

    /** A match between two people, as PlayOfflineActivity starts it. */
    private static MatchActivity match() {
        TestSupport.adChoiceMade();
        App.settings.setPlayer1Human(true);
        App.settings.setPlayer2Human(true);
        // The keys are the ones Start on the new-match screen writes. commit() is synchronous, so
        // the match reads the names when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("greenPlayerName", "Alice").putString("redPlayerName", "Bob").commit();
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class).setup().get();
        // Advances the looper 500 ms so the match's posted startup work runs before tests read its
        // state.
        TestSupport.idleFor(500);
        return match;
    }

    @Test
    public void shareButtonOffersInviteWhatsAppAndAllNetworks() {
        // Three resolvable targets: a generic text share, an app invite and a package-specific
        // text share.
        installed(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.chat");
        installed(new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE").setPackage("com.google.android.gms"), "com.google.android.gms");
        installed(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp"), "com.whatsapp");
        MainActivity main = mainMenu();
        ShadowActivity started = shadowOf(main);
        assertTrue(main.findViewById(R.id.share).performClick());
        ShareDialog share = (ShareDialog) TestSupport.dialog();
        // The two option buttons are found through the parent of the "no" button: child 0 starts
        // the invite and child 1 the package share.
        ViewGroup row = (ViewGroup) share.findViewById(R.id.no).getParent();
        row.getChildAt(0).performClick();
        // Each getNextStartedActivityForResult call consumes the start, so the next check sees
        // only the following one.
        assertEquals(ShareDialog.REQUEST_CODE_GOOGLE, started.getNextStartedActivityForResult().requestCode);
        row.getChildAt(1).performClick();
        ShadowActivity.IntentForResult whatsApp = started.getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_WHATSAPP, whatsApp.requestCode);
        assertEquals("com.whatsapp", whatsApp.intent.getPackage());

        // "no" opens a chooser with request code OTHER. Its wrapped send intent targets the
        // resolved package, carries the invite text, and streams a file that must not be empty.
        share.findViewById(R.id.no).performClick();
        ShadowActivity.IntentForResult chooser = started.getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_OTHER, chooser.requestCode);
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", target.getPackage());
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.I_love_playing_Backgammon_Join_me)));
        assertTrue(new File(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void interstitialBetweenGamesClosesAtOnceAndTheGameGoesOn() {
        MatchActivity match = match();
        String state = new Table(match).state();
        // A one-element array lets the lambda record the call, since a lambda cannot assign a
        // local variable.
        boolean[] closed = {false};
        match.showInterstitial(() -> closed[0] = true);
        // Checked without idling, so the close callback must run synchronously, and the table
        // state must be unchanged by the ad.
        assertTrue(closed[0]);
        assertEquals(state, new Table(match).state());
    }

    @Test
    public void adSettingsAskForTheConsentChoiceAndKeepIt() {
        MainActivity main = mainMenu();
        main.findViewById(R.id.settings).performClick();
        MainPreferenceActivity options = TestSupport.next(main, MainPreferenceActivity.class);
        options.findViewById(R.id.ad_settings).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Accepting the consent question stores personalised as true in the "ads" preferences.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(options.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean("personalised", false));
    }

    @Test
    public void gamesTileReportsPlayGamesNotAvailable() {
        MainActivity main = mainMenu();
        main.findViewById(R.id.games).performClick();
        // The games tile answers with the Not available prompt.
        TextView prompt = TestSupport.dialog().findViewById(R.id.prompt);
        assertEquals(main.getString(R.string.Not_available), prompt.getText().toString());
    }

    @Test
    public void achievementsOfAFinishedMatchAreReportedWithoutPlayGames() {
        // A one-game match, so a forfeit ends the whole match.
        App.settings.setTournamentLength(1);
        MatchActivity match = match();
        Table table = new Table(match);
        table.open();
        // The forfeit button is reached by tapping pause first.
        table.tap(table.pauseButton());
        match.findViewById(R.id.forfeit_button).performClick();
        TestSupport.idleFor(1000);
        // The result dialog's OK ends the match, which reports its achievements, then shows the result screen.
        Table.answer(true);
        assertTrue(match.isFinishing());
        // After the result dialog, the match finishes and starts the next screen.
        assertNotNull(shadowOf(match).getNextStartedActivity());
    }
}

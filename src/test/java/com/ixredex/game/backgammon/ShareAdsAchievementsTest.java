package com.ixredex.game.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixredex.game.backgammon.dialog.ShareDialog;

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

    /** An app on the device that answers the intent. */
    private static void installed(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static MainActivity mainMenu() {
        TestSupport.adChoiceMade();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        TestSupport.dialog().dismiss();
        return main;
    }

    @Test
    public void shareButtonOffersInviteWhatsAppAndAllNetworks() {
        installed(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.chat");
        installed(new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE").setPackage("com.google.android.gms"), "com.google.android.gms");
        installed(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp"), "com.whatsapp");
        MainActivity main = mainMenu();
        assertTrue(main.findViewById(R.id.share).performClick());
        ShareDialog share = (ShareDialog) TestSupport.dialog();
        ViewGroup row = (ViewGroup) share.findViewById(R.id.no).getParent();
        ShadowActivity shadow = shadowOf(main);
        row.getChildAt(0).performClick();
        ShadowActivity.IntentForResult invite = shadow.getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_GOOGLE, invite.requestCode);
        row.getChildAt(1).performClick();
        ShadowActivity.IntentForResult whatsApp = shadow.getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_WHATSAPP, whatsApp.requestCode);
        assertEquals("com.whatsapp", whatsApp.intent.getPackage());

        share.findViewById(R.id.no).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(ShareDialog.REQUEST_CODE_OTHER, chooser.requestCode);
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", target.getPackage());
        File picture = new File(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        System.out.println("text " + target.getStringExtra(Intent.EXTRA_TEXT) + " pic " + picture + " " + picture.length());
        assertTrue(picture.length() > 0);
    }

    @Test
    public void interstitialBetweenGamesClosesAtOnce() {
        MainActivity main = mainMenu();
        boolean[] closed = {false};
        main.showInterstitial(() -> closed[0] = true);
        assertTrue(closed[0]);
    }

    @Test
    public void adSettingsAskForTheConsentChoiceAndKeepIt() {
        MainActivity main = mainMenu();
        main.findViewById(R.id.settings).performClick();
        MainPreferenceActivity options = TestSupport.next(main, MainPreferenceActivity.class);
        options.findViewById(R.id.ad_settings).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(options.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean("personalised", false));
    }

    @Test
    public void gamesTileReportsPlayGamesNotAvailable() {
        MainActivity main = mainMenu();
        main.findViewById(R.id.games).performClick();
        TextView prompt = TestSupport.dialog().findViewById(R.id.prompt);
        assertEquals(main.getString(R.string.Not_available), prompt.getText().toString());
    }
}

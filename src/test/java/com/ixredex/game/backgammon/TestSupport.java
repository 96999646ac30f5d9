/*
 * Shared Robolectric helpers for the screen tests. One group writes device and app state (GL
 * version, stored ad choice, resolvable apps) and must run before a screen is built. Another
 * drives the paused main looper, which runs nothing until idle() or idleFor() is called.
 * mainMenu() combines these, and next() turns the intent a screen recorded into the built next
 * screen, the way the tests follow a flow step by step.
 */
package com.ixredex.game.backgammon;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What the tests share: the device, the user's ad choice, the main menu, apps installed, the main looper and the screens started. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A device with OpenGL ES 2.0, as the splash screen requires. */
    public static void openGlDevice() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version sits in the high 16 bits and the minor in the low 16, so 0x20000 means
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** The user has answered the ad-consent question, so no screen asks it again. */
    public static void adChoiceMade() {
        // commit() writes before it returns, so a screen built on the next line already reads the
        // answer, here not personalised.
        RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putBoolean("personalised", false).commit();
    }

    /** The main menu of a user who has made the ad choice, with the first-start tutorial closed. */
    public static MainActivity mainMenu() {
        adChoiceMade();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Takes the latest dialog to be the tutorial; if no dialog was created, dialog() gives
        // null and this throws NullPointerException.
        dialog().dismiss();
        return main;
    }

    /** An app on the device that answers the intent. */
    public static void installed(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // From now on, resolving an equal intent through the package manager finds this package
        // and class.
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static void idle() {
        // Runs only tasks already due; the fake clock stays put, unlike idleFor(), which moves it
        // forward by the given time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static android.app.Dialog dialog() {
        // The dialog created last, which may already be dismissed; null if none was created.
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the screen that the given one started last, as Android would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> expected) {
        // Taking the intent removes it from the recorded queue, so a second next() for the same
        // start fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            // A null intent prints as "null" in the message.
            throw new AssertionError("expected " + expected.getSimpleName() + " started, got " + intent);
        }
        // The built screen gets the very intent that was recorded, extras included.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }
}

/*
 * Starts the app under Robolectric from the command line and reports what ends up on screen.
 * start() brings up GameServers and the OpenGL device, optionally stores a player name, and builds
 * the first activity. follow() then builds each activity the previous one started, so a splash
 * screen leads on to whatever it opens. Each -Dclick id is tapped in order, in the showing dialog
 * when it holds that view and otherwise in the activity, and the chain is followed again. Finally
 * print() walks the view tree, and the screen, with any dialog drawn centred on top, is written as
 * a PNG.
 */
package com.ixredex.game.backgammon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the app under Robolectric as Android starts it (App, then the
 * launcher SplashActivity), or the activity named by -Dactivity behind the copy-protection check,
 * follows the screens it starts, prints what the screen shows and writes target/screen.png.
 * -Dplayer=NAME is the user's name, as picked before; -Dclick=id,id,... taps those views in turn
 * (in the dialog on top first).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        stubs.server.GameServers.start();
        // Runs before any activity is built.
        TestSupport.openGlDevice();

        // Lets start-up work queued on the main looper run before the player name is saved.
        idle();
        String player = System.getProperty("player", "");
        // With no -Dplayer the stored settings are left untouched.
        if (!player.isEmpty()) {
            App.settings.setPlayer1Name(player);
            App.settings.save();
        }
        String name = System.getProperty("activity", "");
        // A bare class name is resolved in the test's own package, so -Dactivity=MainActivity
        // builds MainActivity from this package; asSubclass fails at once if the class is not an
        // Activity.
        Class<? extends android.app.Activity> first = name.isEmpty() ? SplashActivity.class
                : Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(first).setup().get();
        activity = follow(activity);
        // Empty entries, from a missing -Dclick or a trailing comma, are skipped.
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println("Tap #" + id);
            // getIdentifier returns 0 for an unknown name, and the lookup then falls back to the
            // platform's ids in the android package.
            int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            if (resId == 0) resId = activity.getResources().getIdentifier(id, "id", "android");
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog sits above the activity, so it gets the tap whenever it holds the
            // view.
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : null;
            (view != null ? view : activity.findViewById(resId)).performClick();
            // A tap may start another screen, so the chain is followed after every tap.
            activity = follow(activity);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(screen, "  ");
        // Math.max(1, …) keeps the bitmap at least 1 by 1 pixel, since createBitmap rejects a zero
        // width or height from a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            print(window, "  ");
            // Centres the dialog over the screen: a 1080-wide screen and a 900-wide dialog shift
            // the canvas right by (1080 - 900) / 2 = 90 pixels.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // -Dscreen.png chooses another output path.
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Starts the screens that the given one starts in turn, as Android would; returns the last. */
    private static android.app.Activity follow(android.app.Activity activity) throws ClassNotFoundException {
        // Idles first so that intents started during the screen's creation are queued before they
        // are read.
        idle();
        // Each step builds the next activity from its own intent with full setup, then idles so
        // its start-up can start a further screen; an intent without a component ends the chain.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null; idle()) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        }
        return activity;
    }

    private static void idle() {
        // idleFor moves the main looper's clock on by three seconds and runs the delayed tasks
        // that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Prints the visible views that show something: texts, switches and images, by id. */
    private static void print(View view, String indent) {
        // An invisible view hides all its children, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id, or whose id has no resource name, print without a name.
        String id = view.getId() > 0 ? safeName(view) : "";
        // Tested before TextView because a CompoundButton is also a TextView; switches print [x]
        // or [ ] even when their label is empty.
        if (view instanceof CompoundButton) {
            System.out.println(indent + id + " [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + id + " (image)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static String safeName(View view) {
        // getResourceEntryName throws for an id that is not a resource, such as one assigned at
        // run time.
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}

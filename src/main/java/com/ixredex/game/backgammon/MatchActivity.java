/*
 * Builds the game screen around a BGGameLayer and serves it: onCreate sizes it and either loads a
 * saved match or starts a new one, onDestroy closes it and saves the dice buffer, and the layer
 * calls back for the ad state, dice and the saved match picture. Activity_onCreate fills the
 * public statics that map design units to pixels; the layer and other screens read them, so it
 * must run before any layout uses them. Pictures are drawn on the main thread and written on the
 * background handler.
 */
package com.ixredex.game.backgammon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.ixredex.Utils;
import com.ixredex.game.backgammon.exjni.BGGameLayer;
import com.ixredex.game.backgammon.net.NetDie;
import com.ixredex.game.backgammon.util.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The game screen. It hosts the board layer, which does all the playing, and gives it the screen
 * size, the ad state and the random.org dice.
 */
public class MatchActivity extends Activity {

    /**
     * The design box every game dimen is laid out in: the box is scaled to fit the screen, and the
     * screen's spare room is added to width or height. Heights are counted from the bottom.
     */
    private static final int DESIGN_WIDTH = 640, DESIGN_HEIGHT = 360;
    /**
     * Height of the info bar, in design units.
     */
    private static final int INFO_HEIGHT = 30;

    /**
     * The screen in design units: the side the box was fitted to equals its design size, and the
     * other is at least its design size.
     */
    public static int width, height;
    public static float scaleX, scaleY;
    public static int down;
    public static AbsoluteLayout.LayoutParams infoParams;

    private BGGameLayer layer;
    private NetDie netDie;

    /**
     * Runs for every screen before its content is built, so it reads nothing but the screen
     * size. The info bar takes the top strip of the design box.
     */
    public static void Activity_onCreate(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The smaller ratio makes the whole design box fit; one scale for both axes keeps shapes
        // undistorted.
        scaleX = scaleY = Math.min((float) metrics.widthPixels / DESIGN_WIDTH, (float) metrics.heightPixels / DESIGN_HEIGHT);
        // Example: a 2340×1080 screen gives scale min(3.66, 3) = 3, width 780 and height 360,
        // which leaves 140 design units of spare width.
        width = Math.round(metrics.widthPixels / scaleX);
        height = Math.round(metrics.heightPixels / scaleY);
        down = 0;
        // On a 1280×960 screen the scale is 2 and height is 480, so the bar is 60 px tall at y =
        // (480 - 360) × 2 = 240 px, the top of the design box; when the spare room is in the
        // width, y is 0.
        infoParams = new AbsoluteLayout.LayoutParams(metrics.widthPixels, Math.round(INFO_HEIGHT * scaleY),
                0, Math.round((height - DESIGN_HEIGHT) * scaleY));
    }

    /**
     * A "matchID" extra resumes that saved match; without it a new match starts from the names
     * in the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, so the window has the whole display the statics were taken from.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layer = new BGGameLayer(this);
        setContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.init();
        String matchID = getIntent().getStringExtra("matchID");
        if (matchID != null) {
            layer.loadMatch(matchID);
        } else {
            Analytics.STARTED_GAME();
            Analytics.STARTED_OFFLINE_GAME();
            // An AI game is counted when either seat is not human, on top of the two start events.
            if (!App.settings.isPlayer1Human() || !App.settings.isPlayer2Human())
                Analytics.STARTED_AI_GAME();
            layer.newMatch();
        }
    }

    @Override
    public void onBackPressed() {
        layer.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        layer.close();
        // netDie is null when nothing was rolled on this screen, and then no buffer is saved.
        if (netDie != null)
            netDie.save(this);
        super.onDestroy();
    }

    public boolean noAds() {
        // Product here is this package's class, a different one from com.ixredex.app.Product.
        return Product.AD_REMOVAL.enabled();
    }

    /**
     * A die value from random.org. The buffer is loaded on first use and fetches more by itself;
     * when it is empty, NetDie falls back to a local number.
     */
    public int getRandomNumber() {
        if (netDie == null) {
            // Created on first use, so a screen that never rolls never loads or fetches the
            // buffer.
            netDie = new NetDie("dice", 120, 30, 6);
            netDie.load(this);
        }
        return netDie.roll();
    }

    /**
     * Called after every save of the match: the board as it is now becomes the match's picture
     * in the saved-match grid, written beside its save file.
     */
    public void onGameStarted(String matchID) {
        // Before the first layout the layer has no size, and a zero width would divide by zero in
        // the scale below.
        if (layer.getWidth() <= 0 || layer.getHeight() <= 0)
            return;
        // Example: a save_width of 200 px and a 1600×900 layer give scale 0.125 and a 200×113
        // picture.
        float scale = getResources().getDimension(R.dimen.save_width) / layer.getWidth();
        // Math.max keeps each side at least 1 px, which createBitmap needs.
        final Bitmap picture = Bitmap.createBitmap(Math.max(1, Math.round(layer.getWidth() * scale)),
                Math.max(1, Math.round(layer.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.scale(scale, scale);
        // The board is drawn here on the main thread, where the view belongs; only the PNG
        // encoding and the file write go to the background.
        layer.draw(canvas);
        final File file = new File(getApplicationInfo().dataDir, matchID + ".save.png");
        Utils.BACKGROUND_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        // The stream is closed even when compress throws, and any failure is
                        // dropped, leaving the match without a picture.
                        out.close();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }
}

/*
 * Runs process-wide startup and keeps shared state in static fields. onCreate attaches analytics,
 * products, users and the computer opponents, copies bundled engine files and loads the native
 * library, and on a first run migrates legacy preference keys before building the Settings object
 * that other code reads through settings. A background task reloads BackgammonSettings every 30
 * minutes. The startup probe sets lgg3, which getExternalCacheDir then uses to rewrite the cache
 * path for the whole app.
 */
package com.ixredex.game.backgammon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixredex.Utils;
import com.ixredex.app.Application;
import com.ixredex.game.backgammon.util.Analytics;
import com.ixredex.game.backgammon.util.BackgammonSettings;
import com.ixredex.media.Soundtrack;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Represents the Application singleton.
 */
public final class App extends Application {

    private static final String TAG = "Application";
    /**
     * Static so the native library is loaded at most once per process, even if
     * initBgblitzAndCplusplus runs again.
     */
    private static boolean cplusplus;
    private transient SharedPreferences prefs;
    private Runnable backgroundTask;
    public static App instance;
    public static MainPreferenceActivity.Settings settings;
    public static String channel;
    /**
     * Picks the cache path variant: 0 keeps the platform path, while 1 and 2 make
     * getExternalCacheDir rewrite it.
     */
    private int lgg3 = 0;
    public Soundtrack soundtrack;

    @Override
    public void onCreate() {
        Analytics.attach(this);
        super.onCreate();

        soundtrack = new Soundtrack(this, R.raw.class, 2);
        instance = this;
        channel = channel();

        // Probes which external cache path is writable
        while (lgg3 < 2) {
            try {
                File testFile = File.createTempFile("lgg3", null, getExternalCacheDir());
                if (testFile.delete()) {
                    break;
                }
            } catch (IOException ignored) {
            }

            lgg3++;
        }

        Product.attach(this);
        initBgblitzAndCplusplus();
        // Must be set before areSettingsInited and initSettings, which read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        User.attach(this);

        // A missing volume key marks a first run; initSettings writes that key, so the migration
        // and statistics import happen once.
        if (!areSettingsInited()) {
            initSettings();
            initStatistics(prefs.getString("player_1_name", null));
        }

        // Built after the migration so it reads the new keys; disableProducts and disableExpert
        // dereference it, so they need onCreate to have reached this line.
        settings = new MainPreferenceActivity.Settings(this);
        Computer.attach(this);

        // The repost sits inside the try, so an exception from loadSetting is printed and ends the
        // 1800000 ms (30 minute) cycle until the process restarts.
        backgroundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    BackgammonSettings.getInstance(App.this).loadSetting();
                    Utils.BACKGROUND_HANDLER.postDelayed(backgroundTask, 1800000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Utils.BACKGROUND_HANDLER.post(backgroundTask);
    }

    /**
     * @return <i>true</i> the application's settings are already initialized, otherwise <i>false</i>.
     */
    private boolean areSettingsInited() {
        return prefs.contains("volume");
    }

    /**
     * Initialises the settings.
     */
    private void initSettings() {
        final int boardSurface = prefs.getInt("board_surface_index", 1);
        // Only surface indexes 2 to 10 carry over as a theme: the default 1 gives 0, 5 stays 5, 11
        // gives 0.
        final int theme = boardSurface < 2 || boardSurface > 10 ? 0 : boardSurface;

        // The mode is lowercased and loses each al, so Classical becomes classic. commit writes
        // synchronously, so volume exists when this returns.
        prefs.edit()
                .putFloat("difficulty", prefs.getFloat("player_2_noise", Computer.MEDIUM.noise()))
                .putInt("tournament", prefs.getInt("tournament_duration", 3)).putFloat("gameSpeed", 0.5f)
                .putFloat("volume", 0.5f).putInt("theme", theme) //
                .putBoolean("showPossibleMovesEnabled", prefs.getBoolean("hints_visible", true))
                .putBoolean("doublingDiceEnabled", true) //
                .putString("player1Name", prefs.getString("player_1_name", ""))
                .putBoolean("player1IsGreenPlayer", prefs.getBoolean("tileset_swapped", false)) //
                .putString("mode", prefs.getString("game_variation", "classic").toLowerCase(Locale.ENGLISH).replace("al", "")) //
                .putString("player2Name", prefs.getString("player_2_name", "")) //
                .commit();
    }

    /**
     * Initialises the statistics of the local User.
     *
     * @param nick
     *         The nick-name of the User.
     */
    private void initStatistics(final String nick) {
        if (Utils.printable(nick)) {
            initStatistics(User.get(nick));
        }
    }

    /**
     * Initialises the statistics of the specified User.
     *
     * @param user
     *         The User.
     */
    private void initStatistics(final User user) {
        if (user != null) {
            user.clear();
            final SharedPreferences statistics = getSharedPreferences("stats", MODE_PRIVATE);
            final int humanRolls = statistics.getInt("total_human_dice", 0);
            // Integer division on the legacy dice total: 90 and 95 both give 10 rolls, while Pip
            // keeps the raw total.
            user.setInt("Rolls", humanRolls / 9);
            user.setInt("Pip", humanRolls);
            user.setInt("Doubles", statistics.getInt("all_of_a_kind_count", 0));
            final int lostRounds = statistics.getInt("lost_round_count", 0);
            final int wonRounds = statistics.getInt("won_round_count", 0);
            user.setInt("LostGames", lostRounds);
            user.setInt("WonGames", wonRounds);
            // Points are half the round counts, rounded down: 7 lost rounds give 3 lost points.
            user.setInt("LostPoints", lostRounds / 2);
            user.setInt("WonPoints", wonRounds / 2);
            user.setInt("LostTournaments", statistics.getInt("lost_tournament_count", 0));
            user.setInt("WonTournaments", statistics.getInt("won_tournament_count", 0));
        }
    }

    /**
     * Copies the BGBlitz assets to the private files directory. Loads the C++ library.
     *
     * @return <i>true</i> if the BGBlitz library could be initialised, otherwise <i>false</i>.
     */
    boolean initBgblitzAndCplusplus() {
        try {
            final AssetManager assets = getAssets();
            // Copies each entry under the system asset folder into private storage once; files
            // already present are not overwritten.
            for (String path : assets.list("system")) {
                if (!getFileStreamPath(path).exists()) {
                    final OutputStream output = openFileOutput(path, MODE_PRIVATE);
                    try {
                        Utils.copy(assets.open("system/" + path), output);
                    } finally {
                        output.close();

                    }
                }
            }

            // Reached only when every copy succeeded, since an IOException jumps to the catch and
            // returns false first.
            if (!cplusplus) {
                System.loadLibrary("backgammon");
                cplusplus = true;
            }

            return true;
        } catch (IOException ioe) {
            Log.e(TAG, "BGBlitz cache error", ioe);
        }
        return false;
    }

    /**
     * Consumes the products currently in use.
     */
    public void consumeProducts() {
        // fromId returns null for a null id or one not starting with the escape character, so
        // human player names never count as EXPERT.
        if (Computer.fromId(prefs.getString("greenPlayerName", null)) == Computer.EXPERT
                || Computer.fromId(prefs.getString("redPlayerName", null)) == Computer.EXPERT) {
            Product.EXPERT.consume();
        }
        if (prefs.getBoolean("tutorEnabled", false)) {
            Product.TUTOR.consume();
        }
    }

    /**
     * Disables the no longer owned products.
     */
    public void disableProducts() {
        if (!Product.TUTOR.enabled()) {
            settings.setTutorEnabled(false);
        }
        disableExpert();
    }

    /**
     * Disables the EXPERT AI even if the user selected it.
     */
    public void disableExpert() {
        final SharedPreferences.Editor preferences = prefs.edit();

        if (!Product.EXPERT.enabled()) {
            // Difficulty above 3.0 is clamped to 3.0, which Computer.fromNoise maps to HARD; 3.5
            // would map to EXPERT.
            if (settings.getDifficulty() > 3.0f) {
                settings.setDifficulty(3.0f);
            }
            if (Computer.fromId(prefs.getString("greenPlayerName", null)) == Computer.EXPERT) {
                preferences.putString("greenPlayerName", Computer.HARD.id());
            }
            if (Computer.fromId(prefs.getString("redPlayerName", null)) == Computer.EXPERT) {
                preferences.putString("redPlayerName", Computer.HARD.id());
            }
        }
        // Commits even when nothing changed, then saves settings so a clamped difficulty is
        // stored.
        preferences.commit();
        settings.save();
    }

    @Override
    public File getExternalCacheDir() {
        File result = super.getExternalCacheDir();
        // With lgg3 1, /storage/emulated/0/Android/data/p/cache becomes
        // /storage/external_SD/Android/data/p/cache.
        if (lgg3 == 1) {
            result = new File(result.getPath().replace("mulated/0", "xternal_SD"));
        } else if (lgg3 == 2) {
            // With lgg3 2, the same path becomes /data/data/p/cache.
            result = new File(result.getPath().replace("storage/emulated/0/Android", "data"));
        }

        return result;
    }

    @Override
    public String version() {
        return super.version();
    }

    @Override
    public String getShareUrl() {
        return getString(R.string.link_share);
    }

    Intent getDownloadIntentOfFullVersion() {
        String name = getPackageName();
        // Replaces the last four characters of the package name with paid, so a name ending in
        // .free becomes one ending in .paid.
        Intent intent = getDownloadIntentOf(name.substring(0, name.length() - 4) + "paid");
        // Returns null when no installed activity can handle the download intent.
        if (intent != null && getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            intent = null;
        }

        return intent;
    }
}

package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.ixredex.Utils;

import java.util.Locale;

/**
 * Represents the virtual Enemies.
 */
enum Computer {

    /**
     * Each noise value sits in the middle of its range in fromNoise, so fromNoise(x.noise())
     * returns x.
     */
    EASY(.5f, 1450), MEDIUM(1.5f, 1600), HARD(2.5f, 1750), EXPERT(3.5f, 2000);

    /**
     * The escape character.
     */
    private static final char ESC = 0x7F;

    /**
     * An SQL where clause for excluding the Computer.
     */
    final static String WHERE = "substr(name,1,1)<>'" + ESC + "'";

    private static Resources res;
    private static String pkg;
    /**
     * Build.MODEL serves as the nick only until attach replaces it with the localized string.
     */
    private static String NICK = Build.MODEL;

    public static Computer fromNoise(float noise) {
        // Up to 1 gives EASY, above 1 to 2 MEDIUM, above 2 to 3 HARD, above 3 to 4 EXPERT, and
        // above 4 null. NaN fails every comparison and also gives null.
        if (noise > 4) return null;
        else if (noise <= 1) return EASY;
        else if (noise <= 2) return MEDIUM;
        else if (noise <= 3) return HARD;
        else if (noise <= 4) return EXPERT;

        return null;
    }

    /**
     * Attaches the Computer to the specified context.
     *
     * @param context
     *        The Context to attach the Computer to.
     */
    static void attach(final Context context) {
        // Must run before longNick, which needs res and pkg.
        res = context.getResources();
        pkg = context.getPackageName();
        NICK = res.getString(R.string.Computer);
    }

    /**
     * The Computers noise.
     */
    private final float noise;

    /**
     * The Computers ELO rating.
     */
    private final int elo;

    /**
     * Creates a Computer with the given noise and ELO rating.
     *
     * @param noise
     *        The noise.
     * @param elo
     *        The rating in ELO.
     */
    private Computer(final float noise, final int elo) {
        this.noise = noise;
        this.elo = elo;
    }

    /**
     * Returns the noise of the Computer.
     *
     * @return The noise of the Computer.
     */
    public float noise() {
        return noise;
    }

    /**
     * Returns the ELO rating of the Computer.
     *
     * @return The ELO rating of the Computer.
     */
    public int elo() {
        return elo;
    }

    /**
     * Returns the id of the Computer: its capitalized name prefixed with the escape character.
     *
     * @return The id of the Computer.
     */
    public String id() {
        return ESC + Utils.capitalize(name(), Locale.ENGLISH);
    }

    public static Computer fromId(final String id) {
        // Only strings starting with the escape character count as Computer ids. The rest is
        // upper-cased, so a suffix of Hard gives HARD; any other suffix makes valueOf throw
        // IllegalArgumentException.
        return id != null && !id.isEmpty() && id.charAt(0) == ESC ? valueOf(id.substring(1).toUpperCase(Locale.ENGLISH)) : null;
    }

    /**
     * Returns the nick-name of the Computer.
     *
     * @return The nick-name of the Computer.
     */
    public String shortNick() {
        return NICK;
    }

    /**
     * Returns the description of the Computer.
     *
     * @return The description of the Computer.
     */
    public String longNick() {
        // Looks up a string resource named after the capitalized constant name, so each constant
        // needs one.
        return shortNick() + " (" + res.getString(res.getIdentifier(Utils.capitalize(name(), Locale.ENGLISH), "string", pkg)) + ")";
    }
}

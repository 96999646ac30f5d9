/*
 * Formats a double with a given number of decimals, one by default, using the default locale.
 */
package com.ixredex.game.backgammon.util;

public class Utility {

    public static String formatDouble(double d) {
        return formatDouble(d, 1);
    }

    public static String formatDouble(double d, int points) {
        return String.format("%." + points + "f", d);
    }

    private Utility() {
    }

}

/*
 * Tints a switch's thumb and track by multiplying their drawables with two separate colours.
 */
package com.ixredex.game.backgammon.widget;

import android.graphics.PorterDuff;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchCompatUtil {

    public static void setColor(SwitchCompat switchCompat, int thumbColor, int trackColor) {
        switchCompat.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
        switchCompat.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
    }
}

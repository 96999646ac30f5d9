/*
 * Static helpers that report an activity's screen size in pixels and its reduced aspect ratio.
 * Width and height start from the display's real metrics and are replaced by the raw sizes when
 * the display exposes them through reflection. The two values swap when the activity requests user
 * landscape orientation.
 */
package com.ixredex.game.backgammon.widget;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;

public class Metric {

    public static int getDisplayWidth(Activity activity) {
        int realWidth = getMetrics(activity).widthPixels;
        int realHeight = getMetrics(activity).heightPixels;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Any failure to find or call the raw size methods keeps the real metrics values.
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            realWidth = (Integer) mGetRawW.invoke(display);
            realHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception ignored) {
        }
        // In requested user landscape the reported width is the raw height, and getDisplayHeight
        // mirrors this.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            return realHeight;
        return realWidth;
    }

    public static int getDisplayHeight(Activity activity) {
        int realWidth = getMetrics(activity).widthPixels;
        int realHeight = getMetrics(activity).heightPixels;
        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            realWidth = (Integer) mGetRawW.invoke(display);
            realHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception ignored) {
        }
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            return realWidth;
        return realHeight;
    }

    public static String getRatio(Activity activity) {
        // The longer side always comes first, so 1080 by 1920 and 1920 by 1080 both give 16:9.
        int w = getDisplayWidth(activity), h = getDisplayHeight(activity);
        if (h > w) {
            int t = h;
            h = w;
            w = t;
        }
        // greatest common divisor by subtraction
        int a = h, b = w;
        // Subtracting the smaller from the larger until one reaches zero leaves the common divisor
        // in b. For 1080 and 1920, a drops to 0 when both equal 120, giving 1920/120 = 16 and
        // 1080/120 = 9.
        while (a != 0) {
            if (b > a) b -= a;
            else a -= b;
        }
        return (w / b) + ":" + (h / b);
    }

    // Private
    private static DisplayMetrics getMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        return realMetrics;
    }
}

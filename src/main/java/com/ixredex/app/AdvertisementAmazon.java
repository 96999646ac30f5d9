/*
 * A layout view that never displays an ad: fullscreen() immediately reports an interstitial close
 * to whatever listener was registered, and the backfill setup ignores its arguments.
 */
package com.ixredex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

final class AdvertisementAmazon extends FrameLayout {

    /**
     * Stays null until setOnInterstitialClosedListener is called; fullscreen() then reports
     * nothing.
     */
    private Advertisement.InterstitialCloseListener listener;

    @SuppressWarnings("UnusedDeclaration")
    public AdvertisementAmazon(Context context) {
        this(context, null);
    }

    public AdvertisementAmazon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyle is discarded, so this behaves like the two-argument constructor.
     */
    public AdvertisementAmazon(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }


    public void fullscreen() {
        if (listener != null) {
            listener.OnInterstitialClosed();
        }
    }

    public void setAmazonBackfill(Advertisement.AdSize adSize, String sessionId, String appId, boolean b) {
        // intentionally does nothing
    }

    public void setOnInterstitialClosedListener(Advertisement.InterstitialCloseListener listener) {
        this.listener = listener;
    }
}

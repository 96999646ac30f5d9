package com.ixredex.game.backgammon.exjni;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

class ScaleTo extends Action {
    private final float fromScale, toScale;

    public ScaleTo(float duration, float fromScale, float toScale) {
        super(duration);
        this.fromScale = fromScale;
        this.toScale = toScale;
    }

    @Override public void run(Node node, Runnable listener) {
        // Scales both axes from fromScale to toScale around the view's centre, since both pivots
        // are 0.5 relative to the view itself.
        android(new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), node, listener);
    }
}

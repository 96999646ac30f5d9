package com.ixredex.game.backgammon.exjni;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

class ScaleTo extends Action {
    private final float y, z;

    public ScaleTo(float duration, float y, float z) {
        super(duration);
        this.y = y;
        this.z = z;
    }

    @Override public void run(Node node, Runnable listener) {
        // Scales both axes from y to z around the view's centre, since both pivots are 0.5
        // relative to the view itself.
        android(new ScaleAnimation(y, z, y, z, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), node, listener);
    }
}

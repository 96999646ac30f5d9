/*
 * Timed action base: run only invokes the continuation at once, while android gives a view
 * Animation this action's duration, keeps its end state, and runs the continuation when it
 * finishes.
 */
package com.ixredex.game.backgammon.exjni;

import android.view.animation.Animation;

class Action {

    private final float duration;

    public Action(float duration) {
        this.duration = duration;
    }

    public void run(Node node, Runnable andThen) {
        if(andThen != null)
            andThen.run();
    }

    public float getDuration() {
        return duration;
    }

    public void android(Animation animation, final Node view, final Runnable andThen) {
        final int viewId = view.getId();
        animation.setFillAfter(true);
        // Duration is stored in seconds and rounded to milliseconds, so 0.25 becomes 250.
        animation.setDuration(Math.round(getDuration() * 1000));
        if (andThen != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The continuation is skipped if the node's id changed while the animation
                    // ran.
                    if (viewId == view.getId())
                        andThen.run();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        view.startAnimation(animation);
    }
}

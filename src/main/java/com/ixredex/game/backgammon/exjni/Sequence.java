/*
 * Chains actions to run one after another on one node, with a duration equal to the sum of the
 * children's durations.
 */
package com.ixredex.game.backgammon.exjni;

import java.util.Vector;

class Sequence extends Action {
    private final Action[] aa;

    private static float sum(Action... aa) {
        float sum = 0.0f;
        for (Action a : aa) sum += a.getDuration();
        return sum;
    }

    public Sequence(Action... aa) {
        super(sum(aa));
        this.aa = aa;
    }

    public Sequence(Vector<Action> as) {
        this(as.toArray(new Action[as.size()]));
    }

    @Override public void run(final Node node, final Runnable listener) {
        new Runnable() {
            private int index = 0;

            @Override public void run() {
                if (index < aa.length) {
                    // Passing this Runnable as the child's listener makes each finish start the
                    // next; after the last, the caller's listener runs if set.
                    aa[index++].run(node, this);
                } else if (listener != null)
                    listener.run();
            }
        }.run();
    }
}

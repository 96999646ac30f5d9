/*
 * Starts all child actions on the node at once, without listeners, then waits as a DelayTime for
 * the longest child's duration before calling the runnable.
 */
package com.ixredex.game.backgammon.exjni;

class Spawn extends DelayTime {
    private final Action[] aa;

    private static float max(Action... aa) {
        float max = 0.0f;
        for (Action a : aa) max = Math.max(max, a.getDuration());
        return max;
    }

    public Spawn(Action... aa) {
        super(max(aa));
        this.aa = aa;
    }

    @Override public void run(Node node, Runnable runnable) {
        for (Action a : aa)
            a.run(node, null);
        super.run(node, runnable);
    }
}

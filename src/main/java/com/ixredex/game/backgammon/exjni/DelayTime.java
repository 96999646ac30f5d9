/*
 * Waits duration seconds, rounded to milliseconds, on the node's queue and then runs the callback.
 * If stopAllActions changes the node id during the wait, the callback is skipped; with no callback
 * nothing is scheduled.
 */
package com.ixredex.game.backgammon.exjni;

class DelayTime extends Action {

	public DelayTime(float duration) {
		super(duration);
	}

	@Override
	public void run(final Node node, final Runnable runnable) {
		if (runnable == null) {
			return;
		}
		final int id = node.getId();
		node.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (id == node.getId()) {
					runnable.run();
				}
			}
		}, Math.round(getDuration() * 1000));
	}

}

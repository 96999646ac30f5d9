/*
 * Zero-duration action that runs its own run() and then the completion callback, unless the node's
 * id changed meanwhile.
 */
package com.ixredex.game.backgammon.exjni;

abstract class CallFunc extends Action implements Runnable {

	public CallFunc() {
		super(0);
	}

	@Override
	public void run(Node node, Runnable runnable) {
		final int id = node.getId();
		run();
		if (runnable != null && id == node.getId()) {
			runnable.run();
		}
	}

}

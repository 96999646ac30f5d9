/*
 * Runs the wrapped action again each time it completes, by passing its own runnable as the
 * completion callback. The caller's callback is never run.
 */
package com.ixredex.game.backgammon.exjni;

class RepeatForever extends Action {

	private final Action action;

	public RepeatForever(Action action) {
		super(action.getDuration());
		this.action = action;
	}

	@Override
	public void run(final Node node, final Runnable runnable) {
		new Runnable() {
			@Override
			public void run() {
				action.run(node, this);
			}
		}.run();
	}

}

package com.ixredex.game.backgammon.exjni;

class RotateTo extends RotateBy {

	public RotateTo(float duration, float degrees) {
		super(duration, degrees);
	}

	@Override
	public void run(Node node, final Runnable runnable) {
		// Zeroing first makes the final rotation equal degrees, not the current rotation plus
		// degrees.
		node.setRotation(0);
		super.run(node, runnable);
	}

}

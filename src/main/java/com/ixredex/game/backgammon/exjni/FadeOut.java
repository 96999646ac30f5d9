/*
 * Forces full opacity, then fades to alpha 1/255, nearly transparent.
 */
package com.ixredex.game.backgammon.exjni;

class FadeOut extends FadeTo {

	public FadeOut(float duration) {
		super(duration, 1);
	}

	@Override
	public void run(Node node, Runnable runnable) {
		node.setAlpha(1);
		super.run(node, runnable);
	}

}

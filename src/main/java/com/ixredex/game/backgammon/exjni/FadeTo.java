/*
 * Animates the node's alpha from its current value to a target given on a 0–255 scale.
 */
package com.ixredex.game.backgammon.exjni;

import android.view.animation.AlphaAnimation;

class FadeTo extends Action {

	private final float targetAlpha;

	public FadeTo(float duration, int alpha) {
		super(duration);
		// For example, 128 becomes about 0.502 and 255 becomes 1.0.
		targetAlpha = alpha / 255f;
	}

	@Override
	public void run(Node node, Runnable runnable) {
		android(new AlphaAnimation(node.getAlpha(), targetAlpha), node,
				runnable);
	}

}

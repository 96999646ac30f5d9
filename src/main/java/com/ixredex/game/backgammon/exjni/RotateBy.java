/*
 * Rotates the node by a relative angle around its centre. It sets the final rotation at once and
 * animates from -degrees back to zero.
 */
package com.ixredex.game.backgammon.exjni;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

class RotateBy extends Action {

	private final float degrees;

	public RotateBy(float duration, float degrees) {
		super(duration);
		this.degrees = degrees;
	}

	@Override
	public void run(Node node, final Runnable runnable) {
		android(new RotateAnimation(-degrees, 0, Animation.RELATIVE_TO_SELF,
				.5f, Animation.RELATIVE_TO_SELF, .5f), node, runnable);
		node.setRotation(node.getRotation() + degrees);
	}

}

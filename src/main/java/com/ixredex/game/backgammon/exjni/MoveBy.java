/*
 * Moves a node by a given offset in position units. It sets the final position at once and
 * animates from the old spot back to zero shift.
 */
package com.ixredex.game.backgammon.exjni;

import android.view.animation.TranslateAnimation;

import com.ixredex.game.backgammon.MatchActivity;

class MoveBy extends Action {
	protected final int x;
	protected final int y;

	public MoveBy(float duration, int x, int y) {
		super(duration);
		this.x = x;
		this.y = y;
	}

	@Override
	public void run(Node node, Runnable runnable) {
		// The y offset keeps its sign because position y grows upward while view y grows downward.
		// For example, x=10 with scaleX=2 starts the view 20 pixels to the left.
		android(new TranslateAnimation(-x * MatchActivity.scaleX, 0,
				y * MatchActivity.scaleY, 0), node, runnable);
		node.setPosition(node.getPositionX() + x, node.getPositionY() + y);
	}

}

package com.ixredex.game.backgammon.exjni;

import android.view.animation.TranslateAnimation;

import com.ixredex.game.backgammon.MatchActivity;

/**
 * Like MoveBy, but the stored x and y are an absolute target, so the starting shift is the
 * distance from the current position.
 */
class MoveTo extends MoveBy {

	public MoveTo(float duration, int x, int y) {
		super(duration, x, y);
	}

	@Override
	public void run(Node node, Runnable runnable) {
		android(new TranslateAnimation(
				(node.getPositionX() - x) * MatchActivity.scaleX, 0,
				(y - node.getPositionY()) * MatchActivity.scaleY, 0), node,
				runnable);
		// Set after the animation is created, because the shift above reads the old position.
		node.setPosition(x, y);
	}

}

/*
 * Animates a node along a cubic Bezier curve from its current position through two control points
 * to an end point, all given in the node's y-up position space. run() first converts the three
 * points into screen-pixel offsets from the current position, then moves the node to the end point
 * at once. The animation draws the node displaced back along the curve, and that displacement
 * shrinks to zero as time reaches 1.
 */
package com.ixredex.game.backgammon.exjni;

import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ixredex.game.backgammon.MatchActivity;

class BezierTo extends Action {

	private final float bx, by, cx, cy, dx, dy;

	public BezierTo(float duration, Point b, Point c, Point d) {
		super(duration);
		bx = b.x;
		by = b.y;
		cx = c.x;
		cy = c.y;
		dx = d.x;
		dy = d.y;
	}

	@Override
	public void run(final Node node, final Runnable runnable) {
		// Offsets are scaled to pixels. The y offsets are negated because node y grows upward
		// while view y grows downward.
		final float bx = (this.bx - node.getPositionX()) * MatchActivity.scaleX;
		final float cx = (this.cx - node.getPositionX()) * MatchActivity.scaleX;
		final float dx = (this.dx - node.getPositionX()) * MatchActivity.scaleX;
		final float by = (node.getPositionY() - this.by) * MatchActivity.scaleY;
		final float cy = (node.getPositionY() - this.cy) * MatchActivity.scaleY;
		final float dy = (node.getPositionY() - this.dy) * MatchActivity.scaleY;
		android(new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// At t=0 the curve value is 0, so the shift is -d and the node appears at its old
				// spot. At t=1 the value is d, so the shift is 0.
				t.getMatrix().setTranslate(
						bezierValue(0, bx, cx, dx, interpolatedTime) - dx,
						bezierValue(0, by, cy, dy, interpolatedTime) - dy);
			}
		}, node, runnable);
		// Runs after the animation is started; the translation above is measured relative to this
		// final position.
		node.setPosition(this.dx, this.dy);
	}

	/**
	 * Cubic Bernstein form with start point a. For example, t=0.5 weights a, b, c and d by 0.125,
	 * 0.375, 0.375 and 0.125.
	 */
	private static float bezierValue(float a, float b, float c, float d, float t) {
		return (float) (Math.pow((1 - t), 3) * a + 3 * t * Math.pow((1 - t), 2)
				* b + 3 * (1 - t) * Math.pow(t, 2) * c + d * Math.pow(t, 3));
	}

}

/*
 * Base scene node built on AbsoluteLayout. It stores position, anchor, content size and scale in a
 * y-up design space, and refresh() turns them into pixel layout params using the activity's scale
 * factors and the parent's height. Every setter calls refresh(). The view id doubles as an action
 * generation counter: stopAllActions changes it, and delayed callbacks that compare ids then stay
 * silent.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.AbsoluteLayout;

import com.ixredex.game.backgammon.MatchActivity;

class Node extends AbsoluteLayout {

    private float anchorX;
	private float anchorY;

	/**
	 * A negative size such as WRAP_CONTENT leaves the layout param size untouched.
	 */
	private int contentWidth = LayoutParams.WRAP_CONTENT;
	private int contentHeight = LayoutParams.WRAP_CONTENT;

	private float positionX;
	private float positionY;

	private float scaleFactorX = 1;
	private float scaleFactorY = 1;
    
    String spriteFileName = "";

	public Node(Context context) {
		super(context);
	}

	public RectF boundingBox() {
		Rect hitRect = new Rect();
		this.getHitRect(hitRect);
		return new RectF(hitRect);
	}

	/**
	 * Runs the action with no completion callback.
	 */
	public void runAction(Action action) {
		action.run(this, null);
	}

	/**
	 * The argument is ignored, and every action on the node is stopped.
	 */
	public void stopAction(Action action) {
		stopAllActions();
	}

	public void stopAllActions() {
		// Keeps the high bits fixed and cycles the low 12 bits. For example, 0x84571FFF wraps to
		// 0x84571000. Pending id checks then fail.
		setId((getId() + 1 & 0xFFF) | 0x84571000);
        clearAnimation();
	}

	public float getAnchorPointX() {
		return anchorX;
	}

	public float getAnchorPointY() {
		return anchorY;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	/**
	 * Stored as float but reported rounded, so the move actions compute offsets from whole units.
	 */
	public int getPositionX() {
		return Math.round(positionX);
	}

	public int getPositionY() {
		return Math.round(positionY);
	}

	@Override
	public float getScaleX() {
		return scaleFactorX;
	}

	@Override
	public float getScaleY() {
		return scaleFactorY;
	}

	public void setAnchorPoint(float x, float y) {
		this.anchorX = x;
		this.anchorY = y;
		refresh();
	}

	public void setContentSize(int width, int height) {
		this.contentWidth = width;
		this.contentHeight = height;
		refresh();
	}

	public void setPosition(float x, float y) {
		this.positionX = x;
		this.positionY = y;
		refresh();
	}

	public void setScale(float v) {
		setScale(v, v);
	}

	public void setScale(float x, float y) {
		// Stored without a refresh, because setScaleX below refreshes once with both values set.
		scaleFactorY = y;
		setScaleX(x);
	}

	@Override
	public void setScaleX(float scaleX) {
		this.scaleFactorX = scaleX;
		refresh();
	}

	@Override
	public void setScaleY(float scaleY) {
		this.scaleFactorY = scaleY;
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}

	private void refresh() {
		// BGGameLayer is never repositioned by this code.
		if (this instanceof BGGameLayer) {
			return;
		}
		final AbsoluteLayout.LayoutParams params;
		if (getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
			params = (AbsoluteLayout.LayoutParams) getLayoutParams();
		} else {
			params = new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 0, 0);
			setLayoutParams(params);
		}
		// A parent Node's content height flips y inside it; otherwise the activity height is used.
		int height = MatchActivity.height;
		if (getParent() instanceof Node) {
			height = ((Node) getParent()).contentHeight;
		}
		// && binds tighter than ||, so the all-zero test applies only to the BGGameLayer parent
		// case. The listed cases scale offsets and sizes on each axis separately.
		if (getParent() instanceof BGGameLayer
				&& anchorX + anchorY + positionX + positionY == 0
				|| this instanceof BGPointNode
				|| getParent() instanceof BGPointNode
				|| this instanceof BGDiceNode
				|| this instanceof BGTutorNode
				|| this instanceof BGDoublingCubeNode
				|| this instanceof BGDie
				|| this instanceof BGTokenNode
				|| this instanceof Label
                || "tutor_bar.png".equals(spriteFileName)) {
			// Left edge is position minus anchor share of width. For example, x=100, width 50,
			// anchor 0.5 and scale 1 give 75 before the pixel scale.
			params.x = Math.round((positionX - contentWidth * scaleFactorX
					* anchorX)
					* MatchActivity.scaleX);
			// Top edge is height minus the node's top in y-up space. For example, height 768,
			// y=100, content 40 and anchor 0.5 give 648.
			params.y = Math.round((height - (positionY - contentHeight
					* scaleFactorY * (anchorY - 1)))
					* MatchActivity.scaleY);
			if (contentWidth >= 0) {
				params.width = Math.round(contentWidth * scaleFactorX
						* MatchActivity.scaleX);
			}
			if (contentHeight >= 0) {
				params.height = Math.round(contentHeight
						* scaleFactorY * MatchActivity.scaleY);
			}
		} else {
			// The other nodes place by per-axis scale but size by the smaller scale, which keeps
			// their aspect ratio.
			float scale = Math.min(MatchActivity.scaleX, MatchActivity.scaleY);
			params.x = Math.round(positionX * MatchActivity.scaleX
					- contentWidth * scaleFactorX * anchorX * scale);
			params.y = Math.round((height - positionY) * MatchActivity.scaleY
					+ contentHeight * scaleFactorY * (anchorY - 1)
					* scale);
			if (contentWidth >= 0) {
				params.width = Math.round(contentWidth
						* scaleFactorX * scale);
			}
			if (contentHeight >= 0) {
				params.height = Math.round(contentHeight
						* scaleFactorY * scale);
			}
		}
		// Both calls are needed so the new params take effect on the next layout and draw.
		this.invalidate();
		this.requestLayout();
	}

}

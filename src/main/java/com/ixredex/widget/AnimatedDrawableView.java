/*
 * Keeps an AnimationDrawable shown in this ImageView running only while it can be seen. Each time
 * the image is set or the window's visibility changes, the animation is stopped and, if visible,
 * started again.
 */
package com.ixredex.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Kleine Helferklasse, um eine AnimationDrawable in eine ImageView packen zu koennen.
 */
public class AnimatedDrawableView extends ImageView {

	public AnimatedDrawableView(Context context) {
		super(context);
	}

	public AnimatedDrawableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedDrawableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		fixAnimation(getDrawable(), visibility);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// getDrawable() is read after super has turned the resource into a drawable.
		fixAnimation(getDrawable(), getVisibility());
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		fixAnimation(d, getVisibility());
	}

	/**
	 * Drawables that are not an AnimationDrawable are left alone.
	 */
	private void fixAnimation(Drawable drawable, int visibility) {
		if (drawable instanceof AnimationDrawable) {
			final AnimationDrawable d = (AnimationDrawable)drawable;
			d.stop();
			if (visibility == View.VISIBLE) {
				d.start();
			}
		}
	}
}

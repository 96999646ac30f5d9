/*
 * Keeps single-line text scrolling as an endless marquee regardless of real focus or selection.
 */
package com.ixredex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Always reports itself focused and selected, since a marquee ellipsis only scrolls while the
	 * view is selected or focused.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(true, direction, previouslyFocusedRect);
	}

	@Override
	public boolean isSelected() {
		return true;
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(true);
	}

	/**
	 * Reapplies single line and marquee on every text change; a repeat limit of -1 repeats
	 * forever.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

}

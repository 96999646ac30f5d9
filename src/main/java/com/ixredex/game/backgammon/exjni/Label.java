/*
 * Text node that wraps a TextView filling the node in the shared bold typeface. It sizes its own
 * content from the measured text, so every text change re-runs Node layout. An optional outline is
 * a second TextView drawn as a stroke on top of the first and kept in step with the text.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

class Label extends Node {
	private TextView tv;
	private TextView outline;
    static Typeface tf;

	public Label(Context context, CharSequence text) {
		this(context, text, 0);
	}

	public Label(Context context, CharSequence text, float fontSize) {
		super(context);
        // Loaded once from assets and shared by every Label through this static field.
        if(tf==null){
            tf = Typeface.createFromAsset(context.getAssets(), "Play-Bold.ttf");
        }
		tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
        tv.setTypeface(tf);
		if (fontSize > 0) {
			tv.setTextSize(fontSize);
		}
		setAnchorPoint(.5f, .5f);
		setText(text);
		// The text view fills the node, so the node's content size decides the area the text is
		// drawn in.
		addView(tv, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
	}

	@Override
	public void setAnchorPoint(float x, float y) {
		super.setAnchorPoint(x, y);
		// Maps anchors to gravity: 0 gives LEFT or TOP, 1 or more gives RIGHT or BOTTOM, and
		// values in between centre the text. The default anchor of 0.5 centres it on both axes.
		tv.setGravity((x < 1 ? x > 0 ? Gravity.CENTER_HORIZONTAL
				: Gravity.LEFT : Gravity.RIGHT)
				| (y < 1 ? y > 0 ? Gravity.CENTER_VERTICAL : Gravity.TOP
						: Gravity.BOTTOM));
	}

	public void setText(CharSequence text) {
		tv.setText(text);
		if (outline != null) {
			outline.setText(text);
		}
		// The content width is twice the measured text width, leaving slack around the text.
		int textWidth = Math.round(tv.getPaint().measureText(text, 0,
				text.length()) * 2);
		float textSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, tv.getTextSize(),
				getResources().getDisplayMetrics());
		// The content height is 1.5 times the converted text size plus 3.
		int textHeight = Math.round(textSize * 3 / 2 + 3);
		setContentSize(textWidth, textHeight);
	}

	public void setTextSize(float size) {
		tv.setTextSize(size);
		// Re-applies the text so the content size is measured again at the new size.
		setText(tv.getText());
	}

	public void setTextColor(int color) {
		tv.setTextColor(color);
	}

	/**
	 * Created lazily on the first call, copying the main view's typeface, pixel size, text and
	 * gravity. Later calls only change its colour.
	 */
	public void setTextOutlineColor(int color) {
		if (outline == null) {
			outline = new TextView(tv.getContext());
			outline.setTypeface(tv.getTypeface());
			outline.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
			outline.setText(tv.getText());
			outline.setGravity(tv.getGravity());
			outline.getPaint().setStyle(Paint.Style.STROKE);
			outline.getPaint().setStrokeWidth(1);
			// Added after the main view so it draws on top, and shares its layout params so both
			// cover the same area.
			addView(outline, tv.getLayoutParams());
		}
		outline.setTextColor(color);
	}
}

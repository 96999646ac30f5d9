package com.ixredex.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.ixredex.Utils;

/**Overlays a {@link Drawable} with a String. */
public class LabelledDrawable extends Drawable {
	
	private final Drawable base;
	private String text;
	/**
	 * An own copy, so changing this paint leaves Utils.PAINT untouched.
	 */
	private Paint paint = new Paint(Utils.PAINT);
	private int outlineColor = Color.BLACK;
	
	public LabelledDrawable(Drawable base, String text) {
		super();
		
		this.base = base;
		this.text = text;
		
		paint.setTextAlign(Align.CENTER);
		// FILL_AND_STROKE makes draw() paint both an outline and a fill by default.
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1);
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	/**@return this {@link LabelledDrawable}'s {@link Paint} with its text attributes. */
	public Paint getPaint() {
		return paint;
	}
	
	/**@return the color of the text's outline. */
	public int getOutlineColor() {
		return outlineColor;
	}
	
	/**Use {@link Color#TRANSPARENT} to draw no stroke. */
	public void setOutlineColor(int textOutlineColor) {
		this.outlineColor = textOutlineColor;
	}
	
	@Override
	public void setAlpha(int alpha) {
		if (base != null)
			base.setAlpha(alpha);
		
		paint.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		if (base != null)
			base.setColorFilter(cf);
		
		paint.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		return base != null ? Math.min(PixelFormat.TRANSLUCENT, base.getOpacity())
				: PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public int getIntrinsicWidth() {
		int textWidth = Math.round(paint.measureText(text));
		return base != null ? Math.max(textWidth, base.getIntrinsicWidth()) : textWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		int textHeight = Math.round(paint.getTextSize());
		// The text line is stacked on top of the base's height.
		return base != null ? textHeight + base.getIntrinsicHeight() : textHeight;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (base != null)
			base.draw(canvas);
		
		// draw text
		final Style original = paint.getStyle();
		try {
			// FILL draws only the fill, STROKE only the outline, and anything else both. The
			// outline is drawn first, so the fill covers its inner half.
			if (original != Style.FILL) {// draw text stroke
				paint.setStyle(Style.STROKE);
				// Scales the outline's alpha by the paint alpha. For example, 0xFF000000 with
				// paint alpha 128 gives 0x80000000.
				int textOutlineBlend =
						outlineColor & 0x00ffffff | (outlineColor >>> 24) * paint.getAlpha() / 255
								<< 24;
				final int originalColor = paint.getColor();// save color
				try {
					paint.setColor(textOutlineBlend);
					// The paint centres the text on the bounds' middle; the baseline is the text
					// size below their top, so the glyphs sit inside the top line.
					canvas.drawText(text, getBounds().exactCenterX(), getBounds().top + paint.getTextSize(), paint);
				} finally {
					paint.setColor(originalColor);// restore color
				}
			}
			
			if (original != Style.STROKE) {// draw text fill
				paint.setStyle(Style.FILL);
				canvas.drawText(text, getBounds().exactCenterX(), getBounds().top + paint.getTextSize(), paint);
			}
		} finally {
			// The style is restored so callers of getPaint() see what they set.
			paint.setStyle(original);// restore style
		}
	}
}

/*
 * Animates a fuse that shortens as a Stopwatch nears its alarm, with sparks at its burning end,
 * then plays an explosion cloud once the alarm is reached. Nothing is drawn until setStopwatch
 * gives it a watch. Each draw call schedules run, which invalidates the drawable and so calls draw
 * again every 10 ms while it is visible. State kept between frames (lastProgress, growingSince,
 * explodedAt, sparkFrame) carries the regrowth animation, the single listener call per explosion
 * and the spark cycle.
 */
package com.ixredex.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.ixredex.R;
import com.ixredex.Stopwatch;
import com.ixredex.Utils;

/**Draws a Bomb's fuse. */
public class Fuse extends Drawable implements Runnable {
	
	/**Listens for {@link Fuse}s going off. */
	public interface OnFuseIgnitedListener {
		/**Called when {@code fuse} goes off. */
		void onFuseIgnited(Fuse fuse);
	}
	
	/**
	 * Insets in unscaled image pixels that fit the fuse image to the spark position. The right
	 * inset is one less than the left, and the bottom inset equals the left.
	 */
	private static final int FUSE_OFFSET_LEFT = 10;
	private static final int FUSE_OFFSET_TOP = 4;
	private static final int FUSE_OFFSET_RIGHT = FUSE_OFFSET_LEFT - 1;
	private static final int FUSE_OFFSET_BOTTOM = FUSE_OFFSET_LEFT;
	
	private static final int SPARK_FRAMES = 4;
	/**
	 * Spark centre within one frame, placed on the fuse's burning end.
	 */
	private static final int SPARK_CENTER_X = 36;
	private static final int SPARK_CENTER_Y = 44;
	
	private static final int CLOUD_FRAMES = 9;
	
	/**
	 * Scratch rectangle shared by every instance and reset at the start of each draw, so its
	 * contents matter only within one call.
	 */
	private static RectF rect = new RectF();
	
	
	private OnFuseIgnitedListener listener = null;
	
	private final NinePatch FUSE;
	private final int FUSE_HEIGHT;
	private final int FUSE_GROWTH_DURATION;
	private final Bitmap SPARKS;
	private final int SPARK_WIDTH;
	private final int SPARK_HEIGHT;
	private final Bitmap CLOUDS;
	private final int CLOUD_WIDTH;
	private final int CLOUD_HEIGHT;
	private final int CLOUD_DURATION;
	private final int CANVAS_HEIGHT;
	private int sparkFrame;
	/**
	 * Zero means no regrowth animation is running.
	 */
	private long growingSince;
	private float lastProgress;
	/**
	 * Zero means not exploded. It is reset while the fuse burns, so a later countdown fires the
	 * listener again.
	 */
	private long explodedAt;
	private Stopwatch watch;
	
	/**Convenience. Creates a {@link Fuse} from the given {@link Context}'s {@link Resources}. */
	public Fuse(Context context) {
		this(context.getResources());
		
	}
	
	/**Creates a {@link Fuse} from the given {@link Resources}. */
	public Fuse(Resources res) {
		super();
		
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.fuse, Utils.PURGEABLE);
		FUSE = new NinePatch(bmp, bmp.getNinePatchChunk(), null);
		FUSE_HEIGHT = FUSE.getHeight();
		FUSE_GROWTH_DURATION = res.getInteger(android.R.integer.config_shortAnimTime);
		
		SPARKS = BitmapFactory.decodeResource(res, R.drawable.fuse_sparks, Utils.PURGEABLE);
		// The frames sit side by side horizontally, so one frame is a quarter of the sheet's
		// width.
		SPARK_WIDTH = SPARKS.getWidth() / SPARK_FRAMES;
		SPARK_HEIGHT = SPARKS.getHeight();
		
		CLOUDS = BitmapFactory.decodeResource(res, R.drawable.bomb_explosions, Utils.PURGEABLE);
		CLOUD_WIDTH = CLOUDS.getWidth() / CLOUD_FRAMES;
		CLOUD_HEIGHT = CLOUDS.getHeight();
		CLOUD_DURATION = res.getInteger(android.R.integer.config_longAnimTime);
		
		// Bounds are scaled so that this height fills them.
		CANVAS_HEIGHT = Math.max(Math.max(FUSE_HEIGHT, SPARK_HEIGHT), CLOUD_HEIGHT);
	}
	
	/**Sets the stopwatch driving this {@link Fuse}. */
	public void setStopwatch(Stopwatch stopwatch) {
		watch = stopwatch;
		
		invalidateSelf();
	}
	
	/**Sets the listener listening for {@code this} being ignited, or null. */
	public void setOnFuseIgnitedListener(OnFuseIgnitedListener l) {
		listener = l;
	}
	
	@Override
	public void setAlpha(int alpha) {
		
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return CANVAS_HEIGHT;
	}
	
	@Override
	public void draw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		// A missing watch gives -1, which skips drawing but still keeps the redraw loop going.
		long alarm = watch == null ? -1 : watch.getAlarm();
		
		if (alarm >= 0) {// draw fuse
			rect.set(getBounds());
			
			// Example: bounds 200x40 with CANVAS_HEIGHT 80 give scale 0.5 and w 400 in unscaled
			// units.
			float scale = rect.height() / CANVAS_HEIGHT;
			float w = rect.width() / scale;
			rect.right = rect.left + w;
			// The scale is undone at the end, so later drawing on this canvas is not scaled.
			int saved = canvas.save();
			canvas.scale(scale, scale);
			
			// An alarm of 0 counts as already reached. A watch at 3000 of 6000 gives 0.5.
			float progress = alarm == 0 ? 1 : (float) watch.get() / alarm;
			
			if (progress < 1) {// draw the burning fuse
				rect.left -= FUSE_OFFSET_LEFT;
				rect.right -= SPARK_WIDTH - SPARK_CENTER_X - FUSE_OFFSET_RIGHT;
				rect.top = (CANVAS_HEIGHT - FUSE_HEIGHT - FUSE_OFFSET_TOP + FUSE_OFFSET_BOTTOM) / 2f;
				rect.bottom = rect.top + FUSE_HEIGHT;
				
				if (growingSince == 0) {
					// Progress fell, for example after the watch was reset, so the fuse grows back
					// from lastProgress over FUSE_GROWTH_DURATION.
					if (progress < lastProgress) {// start animated growth
						growingSince = now;
						progress = lastProgress;
					} else {
						lastProgress = progress;
					}
				} else {// animate growth
					float delta = (float) (now - growingSince) / FUSE_GROWTH_DURATION;
					if (delta < 1) {// still animating
						// Example: lastProgress 0.8, progress 0.2 and delta 0.5 give 0.2 + 0.6 *
						// 0.5 = 0.5.
						progress = progress + (lastProgress - progress) * (1 - delta);
					} else {// end animation
						lastProgress = progress;
						growingSince = 0;
					}
				}
				
				// Progress 0 leaves the full fuse. Higher values pull the right end left by that
				// fraction of the length between the insets.
				rect.right -= (rect.width() - FUSE_OFFSET_LEFT - FUSE_OFFSET_RIGHT) * progress;
				FUSE.draw(canvas, rect);
				
				if (!watch.paused()) {// draw sparks
					// Cycles through frames 0 to 3, one per draw.
					int sx = SPARK_WIDTH * (sparkFrame++ % SPARK_FRAMES);
					int x = Math.round(rect.right - FUSE_OFFSET_RIGHT - SPARK_CENTER_X);
					int y = Math.round(CANVAS_HEIGHT / 2f - SPARK_CENTER_Y);
					Utils.drawRegion(SPARKS, sx, 0, SPARK_WIDTH, SPARK_HEIGHT, canvas, x, y);
				}
				
				explodedAt = 0;
			} else {// draw the bomb's cloud
				// Only the first frame at or past the alarm records the time and notifies the
				// listener.
				if (explodedAt <= 0) {
					explodedAt = now;
					
					if (listener != null)
						listener.onFuseIgnited(this);
				}
				float cloudProgress = (float) (now - explodedAt) / CLOUD_DURATION;
				
				if (cloudProgress < 1) {
					// The cloud starts one width off the left edge and crosses w. A second copy at
					// x/3 trails behind it.
					int x = (int) (w * cloudProgress) - CLOUD_WIDTH;
					int y = Math.round((CANVAS_HEIGHT - CLOUD_HEIGHT) / 2f);
					// Frame index is floor(cloudProgress * 9), so 0 to 8 while cloudProgress < 1.
					int sx = CLOUD_WIDTH * (int) (cloudProgress * CLOUD_FRAMES);
					
					Utils.drawRegion(CLOUDS, sx, 0, CLOUD_WIDTH, CLOUD_HEIGHT, canvas, x, y);
					Utils.drawRegion(CLOUDS, sx, 0, CLOUD_WIDTH, CLOUD_HEIGHT, canvas, x / 3, y);
				}
			}
			canvas.restoreToCount(saved);
		}
		
		if (isVisible())
			scheduleSelf(this, now + 10);
	}
	
	@Override
	public void run() {
		invalidateSelf();
	}
}

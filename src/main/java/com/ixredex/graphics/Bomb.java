/*
 * Animates a bomb whose fuse burns down as a Stopwatch approaches its alarm, then plays an
 * explosion. Each draw turns elapsed time into a progress value capped in effect at 98. From that
 * value it picks the visible fuse piece and the spark position, and it cycles the spark sprite
 * frames. Once progress reaches 98, it notifies the listener once and advances explosion frames by
 * uptime. While the drawable is visible, every draw schedules run about 10 ms later, and run
 * invalidates the drawable, which keeps the animation going. Nothing is drawn until a stopwatch
 * with a non-negative alarm is set.
 */
package com.ixredex.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.ixredex.R;
import com.ixredex.Stopwatch;
import com.ixredex.Utils;

public class Bomb extends Drawable implements Runnable {
  public static interface OnBombExplodedListener {
    void onBombExploded(Bomb bomb);
  }

  /**
   * The sprite sheets hold square frames side by side, each as wide as the sheet is tall.
   */
  private final Bitmap BOMB;
  private final Bitmap SPARKS;
  private final Bitmap EXPLOSIONS;
  private final int SPARK_SIZE;
  private final int SPARK_FRAMES;
  private final int EXPLOSION_SIZE;
  private final int EXPLOSION_FRAMES;
  private final int EXPLOSION_DURATION;

  private Stopwatch         watch;
  /**
   * Holds the uptime at which the explosion began, with 0 meaning no explosion yet. Draw resets it
   * whenever progress drops below 98, so a reset stopwatch can explode again.
   */
  private long              explodedAt  = 0;
  private OnBombExplodedListener listener    = null;
  /**
   * Holds the pixel x offset of the current spark frame within the sheet, not a frame index.
   */
  private int               sparkFrame  = 0;

  public Bomb(Context context) { this(context.getResources()); }
  public Bomb(Resources resources) {
    BOMB = BitmapFactory.decodeResource(resources, R.drawable.bomb, Utils.PURGEABLE);
    SPARKS = BitmapFactory.decodeResource(resources, R.drawable.bomb_sparks, Utils.PURGEABLE);
    EXPLOSIONS = BitmapFactory.decodeResource(resources, R.drawable.bomb_explosions, Utils.PURGEABLE);
    SPARK_SIZE = SPARKS.getHeight();
    // For example, a 240x30 sheet gives 30px frames and a count of 8.
    SPARK_FRAMES = SPARKS.getWidth()/SPARK_SIZE;
    EXPLOSION_SIZE = EXPLOSIONS.getHeight();
    EXPLOSION_FRAMES = EXPLOSIONS.getWidth()/EXPLOSION_SIZE;
    // The explosion lasts the platform's long animation time, in milliseconds.
    EXPLOSION_DURATION = resources.getInteger(android.R.integer.config_longAnimTime);
  }

  public void setStopwatch(Stopwatch watch) {
    this.watch = watch;
    invalidateSelf();
  }

  public void setOnBombExplodedListener(OnBombExplodedListener listener) {
    this.listener = listener;
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT);

    if (watch != null && watch.getAlarm() >= 0) {
      // Scales elapsed time to 0 through 98. For example, 3000 ms of a 6000 ms alarm gives 49. An
      // alarm of 0 counts as already finished, at 98, so it never divides by zero.
      int progress = (int)(watch.getAlarm() != 0 ? 98*watch.get()/watch.getAlarm() : 98);
      int explosion;
      int sparkX;
      int sparkY;

      if (progress >= 98) {
        long now = SystemClock.uptimeMillis();
        // The listener fires only on the first draw that reaches 98, not on every later frame.
        if (explodedAt == 0) {
          if (listener != null) {
            listener.onBombExploded(this);
          }
          explodedAt = now;
        }
        // Picks the explosion frame from the time since the explosion began. For example, with 8
        // frames, 500 ms duration and 250 ms elapsed, this gives frame 4.
        explosion = (int)(EXPLOSION_FRAMES*(now-explodedAt)/EXPLOSION_DURATION);
      } else {
        explodedAt = 0;
        explosion = -1;
      }

      // The bomb and spark keep drawing before the explosion (value -1) and during frames 0 and 1,
      // so the explosion overlaps the bomb before the bomb disappears.
      if (explosion < 2) {
        Utils.drawRegion(BOMB, 14, 0, 82,84, canvas, 50,24);
        // Each branch trims the fuse and moves the spark along it. For example, progress 50 shows
        // 69-33=36px of fuse with the spark at (45, 67).
        if (progress < 12) {
          Utils.drawRegion(BOMB, 0,0, 18,84, canvas, 36,24);
          sparkX = 28+progress;
          sparkY = 105;
        } else if (progress < 17) {
          Utils.drawRegion(BOMB, 7,0, 11,84, canvas, 43,24);
          sparkX = 40+progress-12;
          sparkY = 105-(progress-12);
        } else if (progress < 86) {
          Utils.drawRegion(BOMB, 7,0, 11,69-(progress-17), canvas, 43,24);
          sparkX = 45;
          sparkY = 100-(progress-17);
        } else if (progress < 91) {
          sparkX = 45+(progress-86);
          sparkY = 31-(progress-86);
        } else if (progress < 98) {
          sparkX = (progress-91)+50;
          sparkY = 26;
        } else {
          sparkX = 57+(progress-98);
          sparkY = 26+(progress-98);
        }

        // A paused stopwatch hides the spark, but the frame offset below keeps cycling regardless.
        if (!watch.paused()) {
          Utils.drawRegion(SPARKS, sparkFrame,0, SPARK_SIZE,SPARK_SIZE, canvas, sparkX-SPARK_SIZE/2,sparkY-SPARK_SIZE/2);
        }
        sparkFrame += SPARK_SIZE;
        sparkFrame %= SPARK_SIZE*SPARK_FRAMES;
      }

      // After the last frame, nothing is drawn, and the listener stays quiet until progress drops
      // below 98 again.
      if (explosion >= 0 && explosion < EXPLOSION_FRAMES) {
        Utils.drawRegion(EXPLOSIONS,
          explosion*EXPLOSION_SIZE, 0, EXPLOSION_SIZE, EXPLOSION_SIZE, canvas,
          95-EXPLOSION_SIZE/2, 68-EXPLOSION_SIZE/2
        );
      }
    }

    // Scheduling only while visible stops the redraw loop when the drawable is hidden.
    if (isVisible()) {
      scheduleSelf(this, SystemClock.uptimeMillis()+10);
    }
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter filter) {}

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void run() {
    invalidateSelf();
  }

  /**
   * The size is fixed in pixels, because draw uses absolute coordinates and never reads its
   * bounds.
   */
  @Override
  public int getIntrinsicHeight() {
    return 132;
  }

  @Override
  public int getIntrinsicWidth() {
    return 168;
  }
}

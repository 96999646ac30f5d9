package com.ixredex.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixredex.Utils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**An OpenGL helper containing states and constants for drawing geometry. */
public class GLCamera implements GLSurfaceView.Renderer {
	
	/**
	 * Renderer holding camera state. It applies translate, rotate and scale to the current matrix
	 * on every frame.
	 */
	private static final Interpolator interpolator = new DecelerateInterpolator();
	
	private final int TOUCH_SLOP;
	private final long CENTER_FOR;
	private final int LONG_PRESS_TIMEOUT;
	
	private float firstTouchedX0;
	private float firstTouchedY0;
	private float lastTouchedX0;
	private float lastTouchedY0;
	private float lastTouchedX1;
	private float lastTouchedY1;
	
	private float translateX = 0, translateY = 0;
	private float scale = 1.25f;
	private float rotateX = 0, rotateY = 0;
	
	private boolean adjusting = false;
	/**
	 * -1 means not animating, and 0 means jump on the next frame.
	 */
	private float animatingFor = -1;
	private long animatingSince;
	private float fromTranslateX, fromTranslateY, fromScale, fromRotateX, fromRotateY;
	private float toTranslateX, toTranslateY, toScale, toRotateX, toRotateY;
	private float min_zoom = 0.75f;
	private float max_zoom = 3.0f;
	
	/**@see {@link #GLCamera(Context)} */
	@Deprecated
	public GLCamera() {
		this(null);
	}
	
	/**@param c to configure this {@link GLCamera} with, or null. */
	public GLCamera(Context c) {
		if (c != null) {
			ViewConfiguration config = ViewConfiguration.get(c);
			TOUCH_SLOP = config.getScaledTouchSlop();
			CENTER_FOR = Math.min(c.getResources().getInteger(
					android.R.integer.config_mediumAnimTime), 600);// at most 600ms
		} else// default values
		{
			TOUCH_SLOP = ViewConfiguration.getTouchSlop();
			CENTER_FOR = 400;
		}
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	}
	
	/**@return whether the camera is in its default position. */
	public boolean centered() {
		// 1.25 must match the scale used by center().
		return translateX == 0 && translateY == 0 && scale == 1.25f && rotateX == 0 && rotateY == 0;
	}
	
	/**Re-centers the camera directly. */
	public void center() {
		center(false);
	}
	
	/**Re-centers the camera either directly or with an animation. */
	public void center(boolean animate) {
		set(0, 0, 1.25f, 0, 0, animate ? CENTER_FOR : 0);
	}
	
	/**Jumps to a new state. */
	public void set(float translateX, float translateY, float scale, float rotateX, float rotateY) {
		set(translateX, translateY, scale, rotateX, rotateY, 0);
	}
	
	/**Animates to a new state. */
	public void set(float translateX, float translateY, float scale, float rotateX, float rotateY,
			long animatingFor) {
		// Turns animation off while the from/to values are rewritten, and switches it back on
		// last.
		this.animatingFor = -1;
		
		this.fromTranslateX = this.translateX;
		this.fromTranslateY = this.translateY;
		this.fromScale = this.scale;
		this.fromRotateX = this.rotateX;
		this.fromRotateY = this.rotateY;
		this.toTranslateX = translateX;
		this.toTranslateY = translateY;
		this.toScale = scale;
		this.toRotateX = rotateX;
		this.toRotateY = rotateY;
		
		this.animatingSince = SystemClock.uptimeMillis();
		this.animatingFor = animatingFor;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// do nothing
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		float fovY = 45;
		float znear = 0.01f;
		float zfar = 10000.0f;
		// The 45° angle spans the width. Top and bottom follow the aspect ratio; for example,
		// 480x800 gives top = right*800/480.
		float right = znear * (float) Math.tan(Math.toRadians(fovY) / 2);
		float left = -right;
		float bottom = left * height / width;
		float top = height * right / width;
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(left, right, bottom, top, znear, zfar);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (animatingFor >= 0) {
			// An animatingFor of 0 completes in a single frame.
			float progress =
					animatingFor == 0 ? 1
							: (SystemClock.uptimeMillis() - animatingSince) / animatingFor;
			float delta;
			if (progress >= 1) {// animation over
				delta = 1;
				animatingFor = -1;
			} else {
				delta = interpolator.getInterpolation(progress);
			}
			
			translateX = fromTranslateX + (toTranslateX - fromTranslateX) * delta;
			translateY = fromTranslateY + (toTranslateY - fromTranslateY) * delta;
			scale = fromScale + (toScale - fromScale) * delta;
			rotateX = fromRotateX + (toRotateX - fromRotateX) * delta;
			rotateY = fromRotateY + (toRotateY - fromRotateY) * delta;
		}
		
		// Pushes the scene back 15 units plus 4 per scale unit, so the default scale 1.25 sits at
		// z -20. Translation grows with zoom.
		gl.glTranslatef(translateX * scale, translateY * scale, -15.0f - scale * 4);
		// Rotations are halved. Vertical drag (rotateY) turns about the X axis, and horizontal
		// drag (rotateX) about the Y axis.
		gl.glRotatef(rotateY / 2, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(rotateX / 2, 0.0f, 1.0f, 0.0f);
		gl.glScalef(scale, scale, scale);
		
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		// With one finger, the pointer index is clamped so x1/y1 repeat pointer 0.
		float x1 = event.getX(Math.min(1, event.getPointerCount() - 1));
		float y1 = event.getY(Math.min(1, event.getPointerCount() - 1));
		
		boolean consumed = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				firstTouchedX0 = x0;
				firstTouchedY0 = y0;
				
				// A new touch cancels any running camera animation and is consumed.
				animatingFor = -1;
				consumed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// 1-finger move means translate
				float dx0 = x0 - lastTouchedX0;
				float dy0 = y0 - lastTouchedY0;
				
				switch (event.getPointerCount()) {
					// Moves inside the touch slop are ignored until a gesture has started. The
					// drag is divided by 100 and clamped to ±10, and Y is negated because screen Y
					// grows downward.
					case 1:// translate
						if (!adjusting
								&& Math.abs(x0 - firstTouchedX0) < TOUCH_SLOP
								&& Math.abs(y0 - firstTouchedY0) < TOUCH_SLOP)
							break;
						
						translateX = Utils.minmax(translateX + dx0 / 100f, -10, 10);
						translateY = Utils.minmax(translateY - dy0 / 100f, -10, 10);
						adjusting = true;
						break;
					
					case 2:// scale & rotate
						float dx1 = x1 - lastTouchedX1;
						float dy1 = y1 - lastTouchedY1;
						
						float span = (float) Math.hypot(x0 - x1, y0 - y1);
						float lastSpan =
								(float) Math.hypot(lastTouchedX0 - lastTouchedX1, lastTouchedY0
										- lastTouchedY1);
						// The pinch ratio. For example, fingers moving from 100 px to 200 px apart
						// double the scale.
						float delta = span / lastSpan;
						
						scale = Utils.minmax(scale * delta, min_zoom, max_zoom);
						// The mean movement of both fingers. Vertical rotation is clamped
						// asymmetrically to -120..60.
						rotateX = Utils.minmax(rotateX + (dx0 + dx1) / 2, -120, 120);
						rotateY = Utils.minmax(rotateY + (dy0 + dy1) / 2, -120, 60);
						adjusting = true;
						break;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Moves the remembered positions onto the fingers that stay down, so the next move
				// does not jump.
				switch ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) {
					case 0:// remaining finger becomes first finger
						x0 = x1;
						y0 = y1;
						break;
					case 1:// second finger moves up
						x1 = event.getX(Math.min(2, event.getPointerCount() - 1));
						y1 = event.getY(Math.min(2, event.getPointerCount() - 1));
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
				// UP is consumed only if the gesture changed the camera.
				consumed = adjusting;
				adjusting = false;
				break;
		}
		
		lastTouchedX0 = x0;
		lastTouchedY0 = y0;
		lastTouchedX1 = x1;
		lastTouchedY1 = y1;
		
		return adjusting || consumed;
	}
	
	/**@param m as the lowest allowed scale. Default is 0.75. */
	public void setMinimumZoom(float m) {
		min_zoom = m;
	}
	
	/**@param m as the highest allowed scale. Default is 3.0. */
	public void setMaximumZoom(float m) {
		max_zoom = m;
	}
	
	/**@return how much scene is translated left or right. */
	public float getTranslateX() {
		return translateX;
	}
	
	/**@return how much scene is translated up or down. */
	public float getTranslateY() {
		return translateY;
	}
	
	/**@return how much scene is scaled. */
	public float getScale() {
		return scale;
	}
	
	/**@return how much scene is rotated around the Y-axis. */
	public float getRotateX() {
		return rotateX;
	}
	
	/**@return how much scene is rotated around the X-axis. */
	public float getRotateY() {
		return rotateY;
	}
}

package com.ixredex.graphics;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**An OpenGL helper supporting taps on drawn pickables. */
public class GLPicker<T> implements GLSurfaceView.Renderer {
	
	/**
	 * Shared buffer for the single RGBA pixel read back.
	 */
	private static ByteBuffer pixel = BufferFactory.allocateBytes(4);
	
	
	private List<T> data;
	private GLPickable<T> pickable;
	private volatile MotionEvent event = null;
	private int bottom;
	private volatile T found = null;
	private Object lock = new Object();
	
	/**Creates a {@link GLPicker} to work with the given {@link List} of data. */
	public GLPicker(List<T> list, GLPickable<T> pickable) {
		this.data = list;
		this.pickable = pickable;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// do nothing
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		bottom = height - 1;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
				synchronized (lock) {// wait for GLPicker
					try {
						this.event = event;
						found = null;// drop a pick that came after an earlier wait timed out
						// The UI thread waits up to 3 s for the pick pass on the GL thread. If
						// none arrives, found is null and onNoPickableFound is called.
						lock.wait(3000);
						
						if (found != null) {
							pickable.onPickableFound(found);
							found = null;
						} else {
							pickable.onNoPickableFound();
						}
					} catch (InterruptedException ignored) {}
				}
				
				return true;
		}
		
		return false;
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (event != null)// if tapped
		{
			synchronized (lock) {
				try {
					// IDs 1..511 fit in 9 bits, 3 per colour component. 0 is kept for the
					// background.
					if (data.size() > 511)
						throw new IllegalStateException("Too many pickables: " + data.size());
					
					gl.glDisable(GL10.GL_TEXTURE_2D);// single color, remove textures
					// black background means no pickable (ID 0)
					gl.glClearColor(0, 0, 0, 1);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
					
					for (int pick = data.size() - 1; pick >= 0; --pick)// reverse order
					{
						// The ID is the index plus 1. In 16.16 fixed point (65536 = 1.0), id 10
						// (binary 001010) gives red step 2 and green step 1.
						int id = pick + 1;
						// support colors up to 8^3=512 b
						// 3 bits of the ID per color component, offset by 0x800 into each step
						gl.glColor4x((id & 0x7) << 13 | 0x800, (id & 0x38) << 10 | 0x800,
								(id & 0x1c0) << 7 | 0x800, 65536);
						
						pickable.onDrawPickable(gl, data.get(pick));
					}
					
					// GL rows count from the bottom, so the touch Y is flipped using height - 1.
					gl.glReadPixels(Math.round(event.getX()), bottom - Math.round(event.getY()), 1,
							1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixel);
					// retrieve object ID
					int id =
							(pixel.get(0) & 0xE0) >> 5 | (pixel.get(1) & 0xE0) >> 2
									| (pixel.get(2) & 0xE0) << 1 | 0
									/* alpha */>> 8;
					// Any value outside 1..size, such as the black background, finds nothing.
					if (id >= 1 && id <= data.size())
						found = data.get(id - 1);
				} finally {
					// Runs even if drawing throws, so the UI thread is woken instead of waiting
					// the full timeout.
					event = null;// don't redo without another event
					lock.notify();// stop UI waiting
				}
			}
		}
	}
}

package com.ixredex.graphics;

import javax.microedition.khronos.opengles.GL10;

/**Implements selecting objects by drawing them in unique colors. */
public interface GLPickable<T> {
	
	/**Draws a pickable in the current color, which identifies it.
	 * 
	 * @param gl to draw GL primitives with.
	 * @param pickable to draw. */
	void onDrawPickable(GL10 gl, T pickable);
	
	/**Called when the tapped pixel belongs to a pickable drawn in
	 * {@link #onDrawPickable(GL10, Object)}.
	 * 
	 * @param pickable found. */
	void onPickableFound(T pickable);
	
	/**Called when the tapped pixel belongs to no pickable drawn in
	 * {@link #onDrawPickable(GL10, Object)}. */
	void onNoPickableFound();
}

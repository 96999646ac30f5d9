/*
 * Wraps Gallery's touch handling in dispatchTouchEvent: the down goes to the children first,
 * mostly vertical moves keep going to them, and horizontal moves are held as copied events until
 * they exceed the window touch slop, then replayed to Gallery.onTouchEvent. Flings are ignored; on
 * release a drag of 20% to 50% of the width steps the selection by one item. Layout is skipped
 * while a finger is down, and queued copies are recycled when replayed or when the gesture ends.
 */
package com.ixredex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import java.util.LinkedList;
import java.util.Queue;

/***
 * A gallery that listens to its touch events and forwards them to its
 * superclass only when they result in a horizontal scroll.
 */
public class VersatileGallery extends Gallery {

    /**
     * Down position that move and up distances are measured from.
     */
    private float startX;
    private int moveAfter;
    private float startY;
    private boolean down;
    /**
     * Holds copies from MotionEvent.obtain, owned here and recycled when replayed or cleared.
     */
    private Queue<MotionEvent> moves;

    public VersatileGallery(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public VersatileGallery(Context context) {
        this(context, null);
    }

    public VersatileGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        moves = new LinkedList<MotionEvent>();
        down = false;
        ViewConfiguration cfg = ViewConfiguration.get(getContext());
        moveAfter = cfg.getScaledWindowTouchSlop();
    }

    // Flings are swallowed; the selection is adjusted from the drag distance on release.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return true;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // While a finger is down, layout passes are dropped, so items keep their positions until
        // it lifts.
        if (!down) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        boolean handled = false;
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                startX = evt.getX();
                startY = evt.getY();
                // When a child takes the down, a copy is kept so the gallery can receive it later
                // if the drag turns horizontal; otherwise the gallery gets it now.
                if (super.dispatchTouchEvent(evt)) {
                    moves.offer(MotionEvent.obtain(evt));
                    handled = true;
                } else {
                    handled = super.onTouchEvent(evt);
                }
                break;
            case MotionEvent.ACTION_UP:
                down = false;
                // Example: width 500 and a move of -150 give -0.3, stepping to the next item; -300
                // gives -0.6, outside the range, so no step is made here.
                float f = (evt.getX() - startX) / getWidth();
                if (Math.abs(f) > 0.2f
                        && Math.abs(f) < 0.5f) {
                    int position = getSelectedItemPosition();
                    if (f < 0f
                            && position < getCount() - 1)
                        ++position;
                    if (
                    f > 0f
                            && position > 0
                    )
                        --position;
                    setSelection(position, true);
                }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends too, so layout passes run again.
                down = false;
            // Reached by UP and CANCEL through fall-through and by any other action; queued copies
            // are dropped and both children and gallery see the event.
            default:
                MotionEvent pooled;
                while ((pooled = moves.poll()) != null) {
                    pooled.recycle();
                }
                handled = super.dispatchTouchEvent(evt);
                handled |= super.onTouchEvent(evt);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = Math.abs(evt.getX() - startX);
                float y = Math.abs(evt.getY() - startY);
                // Moves more vertical than horizontal go to the children only.
                handled = y > x && super.dispatchTouchEvent(evt);
                // Horizontal moves are buffered until they pass the slop, then replayed to the gallery
                if (x > y
                        && (moves.isEmpty() || x >= moveAfter)
                        ) {
                    // An empty queue means the down went straight to the gallery, so horizontal
                    // moves pass at once; otherwise the queue, including any vertical moves held
                    // in it, is replayed once x reaches the slop.
                    MotionEvent last;
                    while ((last = moves.poll()) != null) {
                        handled |= super.onTouchEvent(last);
                        last.recycle();
                    }
                    handled |= super.onTouchEvent(evt);
                } else {
                    moves.offer(MotionEvent.obtain(evt));
                }
                break;
        }
        return handled;
    }

}

/*
 * Lays out pairs of views as side drawers: handles form a vertical stack on the left, and each
 * content sits to the right of its handle, pulled in from the right edge by an open fraction kept
 * per pair. onFinishInflate pairs the children into Item objects, and onMeasure and onLayout size
 * and place them from each Item's offset. Touch handling turns a drag on a handle into offset
 * changes. On release, or through openDrawer and closeDrawer, Item.drop starts a frame-by-frame
 * animation on Utils.MAIN_HANDLER that runs the drawer to fully open or closed and then tells the
 * optional listener.
 */
package com.ixredex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.ixredex.Utils;

/**
 * <p/>
 * Every pair of views is split in two parts, the handles first and the pieces of content after them, in the same
 * order :
 * <p/>
 *  &lt;com.ixredex.widget.SlidingChest&gt;<br/>
 *     &lt;ImageView id="handle1"/&gt;<br/>
 *     &lt;ImageView id="handle2"/&gt;<br/>
 *     &lt;View id="content1"/&gt;<br/>
 *     &lt;View id="content2"/&gt;<br/>
 *  &lt;/com.ixredex.widget.SlidingChest&gt;<br/>
 * <p/>
 * Handles are stacked vertically; each piece of content spans the full height. Handles can be tapped or dragged to
 * slide their piece of content in or out.
 */
public class SlidingChest extends ViewGroup {

    /**
     * The first half of the children are the handles, the second half the contents. If the two halves aren't in
     * consecutive order, nothing is done about it.
     */
    @Override
    protected void onFinishInflate() {
        // Integer halving ignores an odd last child: with five children two Items are made and the
        // fifth child belongs to none.
        final int halfChildCount = getChildCount() >> 1;
        items = new Item[halfChildCount];

        for (int i = halfChildCount; i > 0; i--) {
            // Pair i joins child i with child i + half, so with four children items[0] holds
            // children 0 and 2 and items[1] holds children 1 and 3.
            items[i - 1] = new Item(getChildAt(i - 1), getChildAt(i - 1 + halfChildCount));
        }
    }

    /**
     * Measures the views and compute the width/height of this layout based on them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get the parts visible
        for (int i = items.length; i > 0; i--)
            items[i - 1].content.setVisibility(View.VISIBLE);

        // Measure the handles and content to compute each one
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Retrieve this widget desired height
        int hi = 0, ha = 0, ho = 0;
        // Handles stack vertically, so their heights add up; the handle column is as wide as the
        // widest handle; contents only need the tallest content height.
        for (int i = items.length; i > 0; i--) {
            final Item ai = items[i - 1];
            hi += ai.handle.getMeasuredHeight();
            ha = Math.max(ha, ai.handle.getMeasuredWidth());
            ho = Math.max(ho, ai.content.getMeasuredHeight());
        }
        // Kept for onLayout, which divides by the same total when it shares out the height.
        handleHeightSum = hi;
        // The height is the larger of the handle stack and the tallest content, within the
        // parent's spec.
        final int height = resolveSize(Math.max(hi, ho), heightMeasureSpec);

        // Now measure the content according to this height, not bigger, not smaller
        final int specWidth = Math.max(View.MeasureSpec.getSize(widthMeasureSpec) - ha, 0);
        // Contents are offered all the width left of the widest handle, keeping the parent's width
        // mode.
        final int cms = View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        final int cmhs = View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        ho = 0;
        // The second pass reuses ho as the largest offset; a drawer at offset 0 is set GONE and
        // skipped, and the others are measured at exactly the chosen height.
        for (int i = items.length; i > 0; i--) {
            final Item ai = items[i - 1];

            // Contents were made VISIBLE before measureChildren, which skips GONE children, so
            // even a drawer hidden on the last pass has a fresh measured width for getOffset.
            final int oi = ai.getOffset();
            ho = Math.max(ho, oi);

            if (oi == 0) {
                ai.content.setVisibility(View.GONE);
            } else {
                measureChild(ai.content, cms, cmhs);
            }
        }

        // Compute the width based on the maximum of all content offsets
        final int width = resolveSize(ha + ho, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.AT_MOST));

        // Measure the handles
        for (int i = items.length; i > 0; i--) {
            final Item ai = items[i - 1];
            // Each handle fills from the left edge to where its content starts, and gets a share
            // of the height in proportion to its own height. Example: width 300 and offset 200
            // give a 100 wide handle; a 40 tall handle out of hi 120, with height 240, becomes 80
            // tall.
            measureChild(ai.handle, View.MeasureSpec.makeMeasureSpec(width - ai.getOffset(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ai.handle.getMeasuredHeight() * height / hi, MeasureSpec.EXACTLY));
        }

        // The width is the handle column plus the largest offset, capped at the available size, so
        // with all drawers closed the chest is only as wide as its handles.
        setMeasuredDimension(width, height);
    }

    /**
     * Layouts the items
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // These are the right and bottom edges in local coordinates, inside the padding.
        final int width = r - l - getPaddingRight();
        final int height = b - t - getPaddingBottom();
        final int left = getPaddingLeft();
        final int top = getPaddingTop();

        // bh is the bottom of the next handle; items are placed from the last one upward, so
        // items[0] ends at the top.
        int bh = height;
        for (int i = items.length; i > 0; i--) {
            final Item ai = items[i - 1];

            // Content starts offset pixels in from the right edge, so the visible part equals the
            // offset. Example: width 400 and offset 150 put the content at 250, and the handle
            // spans 0 to 250.
            final int rc = width - ai.getOffset();
            // Each handle takes the share of the space between top and bottom that its measured
            // height has of handleHeightSum.
            final int m = bh - ai.handle.getMeasuredHeight() * (height - top) / handleHeightSum;
            ai.handle.layout(left, m, rc, bh);
            bh = m;
            // Content keeps its full measured width; whatever lies past the right edge is the part
            // of the drawer still closed.
            ai.content.layout(rc, top, rc + ai.content.getMeasuredWidth(), height);

        }
    }

    /**
     * Scratch rectangle for handle hit tests; being static, all instances share it.
     */
    private static Rect rect = new Rect();
    private int handleHeightSum;

    /**
     * Keeps touch coordinates relative to where this view was when the gesture started.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The chest's width follows drawer offsets, so it can move during a drag. Shifting later
        // events by the change in left keeps x in the frame of the down event. Example: left 100
        // at down and 80 now shifts x by -20, so the same screen point gives the same x.
        final int offset = getLeft();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            grabbedLeft = offset;
        } else {
            event.offsetLocation(offset - grabbedLeft, 0);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Detect the tap or drag gesture
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int eventX = (int) event.getX();
        final int eventY = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int i = items.length; i > 0; i--) {
                final Item ai = items[i - 1];

                // Only the first handle hit is used, searching from the last item.
                ai.handle.getHitRect(rect);
                if (rect.contains(eventX, eventY)) {
                    // An open drawer can always be grabbed; a closed one only when there is no
                    // listener or onDrawerOpening returns false.
                    if (ai.opened || slidingChestListener == null ||
                            !slidingChestListener.onDrawerOpening(this, ai.handle, ai.content)) {
                        // A running animation is cancelled, so it and the drag don't both move the
                        // offset.
                        Utils.MAIN_HANDLER.removeCallbacks(ai);
                        tracker = VelocityTracker.obtain();
                        // Keeping offset + down x lets MOVE set offset = grabbed - x, so dragging
                        // left opens. Example: offset 0 and down at 250, then a move to 200, give
                        // offset 50.
                        grabbed = ai.getOffset() + eventX;
                        grabbedItem = ai;
                    }
                    break;
                }
            }
        }

        // When nothing was grabbed, the tracker is untouched and the event falls to default
        // handling.
        final boolean selfConsumed = grabbedItem != null;
        if (selfConsumed) {
            tracker.addMovement(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The argument is the time unit in ms, density-scaled like the thresholds it
                    // is compared with; at density 2 it yields pixels per 2000 ms.
                    tracker.computeCurrentVelocity(VELOCITY_PRECISION);
                    final float xvel = tracker.getXVelocity();
                    final float yvel = tracker.getYVelocity();
                    // Clearing tracker and grabbedItem makes the next gesture start from the down
                    // hit test.
                    tracker.recycle();
                    tracker = null;
                    grabbedItem.drop(xvel, yvel);
                    grabbedItem = null;
                    break;

                case MotionEvent.ACTION_MOVE:
                    grabbedItem.setOffset(grabbed - eventX);
                    break;
            }
        }
        return selfConsumed || super.onTouchEvent(event);
    }

    // -------------------------------------------------------------------------------------------
    // Interface
    // -------------------------------------------------------------------------------------------

    public boolean isAnyDrawerOpen() {
        // opened changes only when an animation ends, so a drawer being dragged or still sliding
        // reports its previous state.
        for (int i = items.length; i > 0; i--)
            if (items[i - 1].opened) return true;
        return false;
    }

    public void openDrawer(int pos) {
        if (pos >= 0 && pos < items.length) {
            final Item ai = items[pos];
            if (!ai.opened) {
                // Out-of-range positions are ignored. For a closed drawer at offset 0 with density
                // above 0.5, 50 is under TAP_VELOCITY and the offset is under TAP_ZONE, so drop
                // takes the tap path and both speed and acceleration are positive.
                ai.drop(50, 0);
            }
        }
    }

    public void closeDrawer(int pos) {
        if (pos >= 0 && pos < items.length) {
            final Item ai = items[pos];
            if (ai.opened) {
                // A fully open drawer takes the tap path with left false; since ACCELERATION
                // exceeds AHEAD_VELOCITY, the acceleration turns negative and it slides closed.
                ai.drop(0, 0);
            }
        }
    }

    public void closeAllDrawers() {
        for (int i = items.length; i > 0; i--) {
            // closeDrawer skips drawers that are already closed.
            closeDrawer(i - 1);
        }
    }

    public void setSlidingChestListener(SlidingChestListener slidingChestListener) {
        // May be null; every use checks for it.
        this.slidingChestListener = slidingChestListener;
    }

    // -------------------------------------------------------------------------------------------
    // A handle with its content and its sliding animation
    // -------------------------------------------------------------------------------------------

    private class Item implements Runnable {
        /**
         * Set only when an animation settles, from the final offsetf.
         */
        private boolean opened = false;
        /**
         * Fraction of the content's measured width that is shown, kept within 0 to 1, so openness
         * survives width changes.
         */
        private float offsetf;
        /**
         * Signed speed for run; positive moves toward open.
         */
        private float velocity;
        /**
         * Uptime of the last frame, so each step uses the real elapsed time.
         */
        private long ranAt;
        /**
         * Float pixel position while animating, so sub-pixel steps add up.
         */
        private float offset;
        private int acceleration;
        View handle;
        View content;

        Item(View handle, View content) {
            this.handle = handle;
            this.content = content;
        }

        int getOffset() {
            return Math.round(offsetf * content.getMeasuredWidth());
        }

        boolean setOffset(int offset) {
            // Example: width 400 and offset 500 give 1.25, clamped to 1, returning false; offset
            // 200 gives 0.5 and returns true.
            final float requested = ((float) offset) / content.getMeasuredWidth();
            offsetf = Math.min(Math.max(requested, 0f), 1f);
            invalidate();
            // The offset drives the chest's width and child positions, so a new measure and layout
            // are needed, not just a redraw.
            requestLayout();
            // false tells run an end was reached; landing exactly on 0 or 1 returns true, so one
            // more frame runs before it stops.
            return offsetf == requested;
        }

        void drop(float xvel, float yvel) {
            // Vertical speed counts only up to SIDEWAYS_VELOCITY, so an up or down flick adds
            // little to the speed.
            yvel = Math.min(Math.abs(yvel), SIDEWAYS_VELOCITY);
            final int offset = getOffset();

            float velocity = (float) Math.hypot(xvel, yvel);
            int acceleration = ACCELERATION;
            boolean left;
            // A slow release within TAP_ZONE of the resting edge (0 when closed, the full width
            // when open) counts as a tap and toggles the drawer.
            if (velocity < TAP_VELOCITY && ((opened ? content.getMeasuredWidth() - offset : offset) < TAP_ZONE)) {
                // Tap
                velocity = acceleration;
                left = !opened;
            } else {
                // Otherwise the sign of the horizontal velocity gives the direction, leftward
                // meaning open.
                left = xvel < 0f;
                velocity = Math.max(velocity, 0f);
            }

            // A fast release accelerates its own way; a slow one goes by position. Example: a
            // closed drawer 400 wide released at 150 is under 200, so the acceleration turns
            // negative and it falls back closed.
            if (velocity > AHEAD_VELOCITY ? !left : offset < (opened ? content.getMeasuredWidth() - handle.getMeasuredWidth() : content.getMeasuredWidth() / 2)) {
                acceleration = -acceleration;
            }

            // Leftward gives a positive speed, matching offset = grabbed - x during drags.
            this.velocity = left ? velocity : -velocity;
            this.offset = offset;
            this.acceleration = acceleration;
            ranAt = SystemClock.uptimeMillis();
            // The Item is itself the posted Runnable, which is why removeCallbacks(ai) on touch
            // down cancels it.
            Utils.MAIN_HANDLER.postDelayed(this, FRAME_DURATION);
        }

        public void run() {
            final long now = SystemClock.uptimeMillis();
            // Real elapsed seconds, so a late frame moves further.
            final float dT = (now - ranAt) / 1000f;
            ranAt = now;

            velocity += acceleration * dT;
            // Example: speed 2000 and dT 0.016 advance the offset by 16.
            offset += velocity * dT / 2f;

            final boolean keepGoing = setOffset(Math.round(offset));
            if (keepGoing) {
                Utils.MAIN_HANDLER.postDelayed(this, FRAME_DURATION);
            } else {
                // At the end offsetf is clamped to 0 or 1, and rounding picks the state.
                opened = Math.round(offsetf) == 1;

                if (slidingChestListener != null)
                    if (opened) {
                        slidingChestListener.onDrawerOpened(SlidingChest.this, handle, content);
                    } else {
                        slidingChestListener.onDrawerClosed(SlidingChest.this, handle, content);
                    }

            }
        }
    }

    private Item grabbedItem;
    private int grabbed;
    private int grabbedLeft;
    private SlidingChestListener slidingChestListener = null;

    private VelocityTracker tracker;
    private Item[] items;

    // -------------------------------------------------------------------------------------------
    // Set up at init with density
    // -------------------------------------------------------------------------------------------

    public SlidingChest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Converted to pixels once per instance. Example: density 2 gives TAP_ZONE 12 and
        // ACCELERATION 4000.
        final float density = getResources().getDisplayMetrics().density;
        TAP_ZONE = Math.round(RAW_TAP_ZONE * density);
        TAP_VELOCITY = Math.round(RAW_TAP_VELOCITY * density);
        SIDEWAYS_VELOCITY = Math.round(RAW_SIDEWAYS_VELOCITY * density);
        AHEAD_VELOCITY = Math.round(RAW_AHEAD_VELOCITY * density);
        VELOCITY_PRECISION = Math.round(RAW_VELOCITY_PRECISION * density);
        ACCELERATION = Math.round(RAW_ACCELERATION * density);
    }

    public SlidingChest(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // -------------------------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------------------------

    private final int TAP_ZONE, TAP_VELOCITY, SIDEWAYS_VELOCITY, AHEAD_VELOCITY, VELOCITY_PRECISION, ACCELERATION; // DENSITY DEPENDENT
    /**
     * Delay in ms between animation frames.
     */
    private static final int FRAME_DURATION = 16;
    private static final int RAW_ACCELERATION = 2000;
    private static final int RAW_TAP_ZONE = 6;
    private static final int RAW_TAP_VELOCITY = 100;
    private static final int RAW_SIDEWAYS_VELOCITY = 150;
    private static final int RAW_AHEAD_VELOCITY = 200;
    private static final int RAW_VELOCITY_PRECISION = 1000;

    public interface SlidingChestListener {

        /**
         * Returning true stops a closed drawer from being grabbed on touch down; openDrawer does
         * not call it.
         */
        public boolean onDrawerOpening(SlidingChest chest, View handle, View content);

        /**
         * Called from the animation's run once a drawer settles open, and onDrawerClosed once it
         * settles closed.
         */
        public void onDrawerOpened(SlidingChest chest, View handle, View content);

        public void onDrawerClosed(SlidingChest chest, View handle, View content);

    }
}

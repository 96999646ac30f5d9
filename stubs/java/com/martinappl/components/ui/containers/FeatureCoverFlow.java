// Stand-in for the FeatureCoverFlow widget (martinappl components): the adapter's views side by side, the current one centred; a tap or a swipe picks an item.
package com.martinappl.components.ui.containers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FeatureCoverFlow extends AdapterView<Adapter> {

	private Adapter adapter;
	/** The centred item. */
	private int current;
	private int coverWidth;
	private int coverHeight;

	private final int touchSlop;
	private float downX;
	private int downScroll;
	private boolean dragging;

	public FeatureCoverFlow(final Context context) {
		this(context, null);
	}

	public FeatureCoverFlow(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FeatureCoverFlow(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// The covers lie flat side by side here, so rotation, radius, reflection and spacing have no effect.

	public void setRotationTreshold(final float threshold) {
	}

	public void setMaxRotationAngle(final float angle) {
	}

	public void setRadius(final float radius) {
	}

	public void setReflectionOpacity(final int opacity) {
	}

	public void setSpacing(final float spacing) {
	}

	/** Width of each item in pixels; 0 gives a third of the widget's width. */
	public void setCoverWidth(final int width) {
		coverWidth = width;
		requestLayout();
	}

	/** Height of each item in pixels; 0 makes the items square. */
	public void setCoverHeight(final int height) {
		coverHeight = height;
		requestLayout();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(final Adapter adapter) {
		this.adapter = adapter;
		// No data-set observer is registered, so later adapter changes appear only after another
		// setAdapter call, whereas the real widget refreshes on them.
		removeAllViewsInLayout();
		current = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				addViewInLayout(adapter.getView(i, null, this), -1, generateDefaultLayoutParams(), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(current);
	}

	/**
	 * Centres the item and, once the current work on the main thread is done, tells the
	 * OnItemSelectedListener as if the user had picked it.
	 */
	@Override
	public void setSelection(final int position) {
		if (centre(position)) {
			new Handler(Looper.getMainLooper()).post(() -> notifySelected(current));
		}
	}

	/** Centres the item without telling the listener. */
	public void scrollToPosition(final int position) {
		centre(position);
	}

	public int getCurrentPosition() {
		return current;
	}

	/** Returns false, changing nothing, for a position out of range. */
	private boolean centre(final int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return false;
		}
		current = position;
		scrollTo(scrollFor(position), 0);
		invalidate();
		return true;
	}

	private void pick(final int position) {
		if (centre(position)) {
			notifySelected(position);
		}
	}

	private void notifySelected(final int position) {
		final OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null && adapter != null && position < adapter.getCount()) {
			listener.onItemSelected(this, getChildAt(position), position, adapter.getItemId(position));
		}
	}

	private int itemWidth() {
		return coverWidth > 0 ? coverWidth : Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / 3);
	}

	private int itemHeight(final int width) {
		return coverHeight > 0 ? coverHeight : width;
	}

	/** The scroll that puts the item's centre at the widget's centre. */
	private int scrollFor(final int position) {
		final int content = getWidth() - getPaddingLeft() - getPaddingRight();
		return position * itemWidth() + itemWidth() / 2 - content / 2;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int count = getChildCount();
		final int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		final int width = coverWidth > 0 ? coverWidth : Math.max(1, available / 3);
		final int height = itemHeight(width);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(resolveSize(count * width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = itemWidth();
		final int height = itemHeight(width);
		final int top = getPaddingTop() + Math.max(0, (b - t - getPaddingTop() - getPaddingBottom() - height) / 2);
		for (int i = 0; i < getChildCount(); i++) {
			final int left = getPaddingLeft() + i * width;
			getChildAt(i).layout(left, top, left + width, top + height);
		}
		if (!dragging) {
			scrollTo(scrollFor(current), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downScroll = getScrollX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > touchSlop) {
					dragging = true;
				}
				break;
		}
		return dragging;
	}

	/** A drag scrolls and, on release, picks the item nearest the centre; a tap picks the item under the finger. */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled() || adapter == null || adapter.getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downScroll = getScrollX();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					scrollTo(downScroll - Math.round(event.getX() - downX), 0);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					final int content = getWidth() - getPaddingLeft() - getPaddingRight();
					final int nearest = Math.round((getScrollX() + content / 2f - itemWidth() / 2f) / itemWidth());
					pick(Math.max(0, Math.min(adapter.getCount() - 1, nearest)));
				} else {
					final float x = event.getX() + getScrollX() - getPaddingLeft();
					if (x >= 0) {
						pick((int) (x / itemWidth()));
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				scrollTo(scrollFor(current), 0);
				return true;
		}
		return false;
	}
}

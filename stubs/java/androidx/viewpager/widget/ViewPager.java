// Stand-in for androidx.viewpager's ViewPager: pages side by side, one shown at a time, switched by a horizontal swipe or setCurrentItem.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private int current;
	/** Instantiated pages by position: the current one and its neighbours. */
	private final SparseArray<Object> pages = new SparseArray<Object>();

	private final int touchSlop;
	private float downX;
	private int downScroll;
	private boolean dragging;

	public ViewPager(final Context context) {
		this(context, null);
	}

	public ViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(final PagerAdapter adapter) {
		if (this.adapter != null) {
			for (int i = pages.size(); i-- > 0;) {
				this.adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
			}
		}
		pages.clear();
		this.adapter = adapter;
		current = 0;
		populate();
		scrollTo(0, 0);
		requestLayout();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(final int item) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		final int target = Math.max(0, Math.min(item, adapter.getCount() - 1));
		final boolean changed = target != current;
		current = target;
		populate();
		scrollTo(pageWidth() * current, 0);
		requestLayout();
		if (listener != null) {
			listener.onPageScrolled(current, 0f, 0);
			if (changed) {
				listener.onPageSelected(current);
			}
			listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
		}
	}

	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Keeps the current page and its neighbours instantiated and drops the others. */
	private void populate() {
		if (adapter == null) {
			return;
		}
		for (int i = pages.size(); i-- > 0;) {
			final int position = pages.keyAt(i);
			if (Math.abs(position - current) > 1 || position >= adapter.getCount()) {
				adapter.destroyItem(this, position, pages.valueAt(i));
				pages.removeAt(i);
			}
		}
		for (int position = current - 1; position <= current + 1; position++) {
			if (position >= 0 && position < adapter.getCount() && pages.indexOfKey(position) < 0) {
				pages.put(position, adapter.instantiateItem(this, position));
			}
		}
	}

	private int pageWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int positionOf(final View child) {
		for (int i = 0; i < pages.size(); i++) {
			if (adapter.isViewFromObject(child, pages.valueAt(i))) {
				return pages.keyAt(i);
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = pageWidth();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int position = positionOf(child);
			if (position < 0) {
				continue;
			}
			final int left = getPaddingLeft() + position * width;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		if (!dragging) {
			scrollTo(current * width, 0);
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
					startDrag();
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (adapter == null || adapter.getCount() == 0) {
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
					startDrag();
				}
				if (dragging) {
					drag(event.getX());
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					final int width = Math.max(1, pageWidth());
					setCurrentItem(Math.round(getScrollX() / (float) width));
				}
				return true;
		}
		return false;
	}

	private void startDrag() {
		dragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (listener != null) {
			listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
		}
	}

	private void drag(final float x) {
		final int width = Math.max(1, pageWidth());
		// A drag reaches at most the neighbours, the pages that are instantiated.
		final int min = width * Math.max(0, current - 1);
		final int max = width * Math.min(adapter.getCount() - 1, current + 1);
		final int scroll = Math.max(min, Math.min(max, downScroll - Math.round(x - downX)));
		scrollTo(scroll, 0);
		if (listener != null) {
			listener.onPageScrolled(scroll / width, (scroll % width) / (float) width, scroll % width);
		}
	}
}

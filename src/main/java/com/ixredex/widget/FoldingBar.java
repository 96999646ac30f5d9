/*
 * Builds a collapsible bar: a button with an optional ear image and title over an optional
 * background image. Each button click toggles it between that collapsed state and an expanded
 * column of caller-supplied views. Callers set the parts through the chained setters and then call
 * create(). Clicks on list rows reach the ListCallback by row id. Ear and title offsets follow the
 * bar and title heights, which are cached statically and refreshed on each measure and layout
 * pass.
 */
package com.ixredex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class FoldingBar extends RelativeLayout implements View.OnClickListener {

	private Button barBackground;
	private Drawable listBackground;
	private ImageView earBackground;
	private TextView title;

	/**
	 * True while collapsed: it is the argument the next bar click passes to show(), which then
	 * flips it.
	 */
	private boolean open = true;
	private boolean clickable = true;

	private List<View> list;

	private ListCallback listCallback;

	/**
	 * Static, so the heights last measured by any FoldingBar instance apply to every instance;
	 * both stay zero until a bar has been laid out.
	 */
	private static int bHeight, tHeight;

	public FoldingBar(Context context) {
		super(context);
	}

	public FoldingBar(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Rebuilds the collapsed state from scratch, adding the list background, bar, ear and title in
	 * that order, so a set list background is always child 0, which show(true) relies on.
	 */
	public void create() {
		removeAllViews();
		if (listBackground != null) {
			ImageView iv = new ImageView(getContext());
			iv.setBackgroundDrawable(listBackground);
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// Screens at least 550 dp tall give the background a 32 dp top margin and shorter ones
			// 22 dp; both sides are inset 10 dp.
			if (getResources().getDisplayMetrics().heightPixels >= 550 * getResources()
					.getDisplayMetrics().density) {
				((LayoutParams) iv.getLayoutParams()).topMargin = (int) (32 * getResources()
						.getDisplayMetrics().density);
			} else {
				((LayoutParams) iv.getLayoutParams()).topMargin = (int) (22 * getResources()
						.getDisplayMetrics().density);
			}
			((LayoutParams) iv.getLayoutParams()).leftMargin = (int) (10 * getResources()
					.getDisplayMetrics().density);
			((LayoutParams) iv.getLayoutParams()).rightMargin = (int) (10 * getResources()
					.getDisplayMetrics().density);
			addView(iv);
		}
		if (barBackground != null) {
			barBackground.setOnClickListener(this);
			barBackground.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams) barBackground.getLayoutParams())
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			addView(barBackground);
		}
		if (earBackground != null) {
			earBackground.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams) earBackground.getLayoutParams())
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			addView(earBackground);
		}
		// Until the first measure bHeight is 0 and the margin stays unset for refreshHeight() to
		// fill in; a 100 px bar puts the ear 76 px down.
		if (earBackground != null && bHeight > 0) {
			((LayoutParams) earBackground.getLayoutParams()).topMargin = (int) (bHeight * 0.76f);
		}
		if (title != null) {
			title.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams) title.getLayoutParams()).leftMargin = (int) (20 * getResources()
					.getDisplayMetrics().density);
			addView(title);
		}
		// Centres the title at 45% of the bar height: a 100 px bar and a 40 px title give 45 - 20
		// = 25 px.
		if (title != null && bHeight > 0 && tHeight > 0) {
			((LayoutParams) title.getLayoutParams()).topMargin = (int) (bHeight * 0.45f - tHeight * 0.5f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		refreshHeight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		refreshHeight();
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Runs before the superclass measure and layout so the recomputed margins take effect in the
	 * same pass; a zero height, as before the first layout, keeps the previous cached value.
	 */
	private void refreshHeight() {
		if (earBackground != null && barBackground != null) {
			if (barBackground.getHeight() > 0) {
				bHeight = barBackground.getHeight();
			}
			((LayoutParams) earBackground.getLayoutParams()).topMargin = (int) (bHeight * 0.76f);
		}
		if (title != null && barBackground != null) {
			if (barBackground.getHeight() > 0) {
				bHeight = barBackground.getHeight();
			}
			if (title.getHeight() > 0) {
				tHeight = title.getHeight();
			}
			((LayoutParams) title.getLayoutParams()).topMargin = (int) (bHeight * 0.45f - tHeight * 0.5f);
		}
	}

	public FoldingBar setTitle(TextView t) {
		title = t;
		return this;
	}

	public FoldingBar setList(List<View> l) {
		list = l;
		return this;
	}

	public FoldingBar setBarBackground(Drawable b) {
		// Each call makes a fresh Button, so it must come before create() for that button to be
		// added and wired to onClick; show(true) also needs it set.
		barBackground = new Button(getContext());
		barBackground.setBackgroundDrawable(b);
		barBackground.setId(99999);
		return this;
	}

	public FoldingBar setListBackground(Drawable d) {
		listBackground = d;
		return this;
	}

	public FoldingBar setEarBackground(Drawable e) {
		earBackground = new ImageView(getContext());
		earBackground.setBackgroundDrawable(e);
		return this;
	}

	public void setListCallback(ListCallback l) {
		listCallback = l;
	}

	@Override
	public void setClickable(boolean b) {
		clickable = b;
	}

	@Override
	public void onClick(View clicked) {
		if (clickable) {
			if (clicked == barBackground) {
				show(open);
			} else if (listCallback != null) {
				listCallback.listItemClicked(clicked.getId());
			}
		}
	}

	public void show(boolean opening) {
		if (!opening) {
			create();
			open = !opening;
		} else {
			final double barHeight = barBackground.getHeight();
			// After create(), child 0 is the list background image when one is set. The list
			// container takes its place; without one, child 0 is the bar and stays.
			if (listBackground != null)
				removeViewAt(0);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			((LayoutParams) ll.getLayoutParams()).topMargin = (int) (barHeight * 0.9);
			((LayoutParams) ll.getLayoutParams()).leftMargin = (int) (10 * getResources()
					.getDisplayMetrics().density);
			((LayoutParams) ll.getLayoutParams()).rightMargin = (int) (10 * getResources()
					.getDisplayMetrics().density);
			((LayoutParams) ll.getLayoutParams())
					.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ll.setOrientation(LinearLayout.VERTICAL);
			addView(ll, 0);
			// Rows get ids 1, 2, 3 and so on in list order, so with three views a click on the
			// second reports listItemClicked(2). A view still attached elsewhere is detached
			// first, since a view can have only one parent.
			int i = 1;
			if (list != null) {
				for (View view : list) {
					if(view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					view.setId(i++);
					view.setOnClickListener(this);
					ll.addView(view);
				}
			}
			open = !opening;
		}
	}

	public int getListSize() {
		return list != null ? list.size() : 0;
	}

	public interface ListCallback {

		public void listItemClicked(int index);

	}

}

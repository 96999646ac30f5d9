/*
 * Keeps at most one RadioButton checked among all descendants, however deeply nested, and reports
 * changes to its own listener. ensureExclusivity() runs after inflation and whenever a
 * descendant's drawable-state change reaches this group. Such changes reach it because the group
 * turns on addStatesFromChildren in every nested group.
 */
package com.ixredex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixredex.Utils;

/**
 * RadioGroup, das auch mit nicht-direkten Kindern zurechtkommt und seine Kinder automatisch vernuenftig zusammenfasst.
 */
public class DeepRadioGroup extends RadioGroup {
	private RadioButton checked = null;
	private OnCheckedChangeListener onCheckedChangeListener = null;

	public DeepRadioGroup(Context context) {
		super(context);
	}

	public DeepRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ensureExclusivity();
	}

	@Override
	public void childDrawableStateChanged(View view) {
		super.childDrawableStateChanged(view);
		ensureExclusivity();
	}

	@Override
	public int getCheckedRadioButtonId() {
		// Returns -1 when no button has been seen checked yet.
		return checked == null ? -1 : checked.getId();
	}

	/**
	 * Only stores the listener; it is notified from ensureExclusivity().
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	private void ensureExclusivity() {
		for (final View view : Utils.getRecursiveViews(this)) {
			if (view instanceof RadioButton) {
				final RadioButton radioButton = (RadioButton)view;
				// Each checked button other than the current one takes over. checked is updated
				// before the old one is unchecked, so any nested call that the unchecking triggers
				// finds nothing to change.
				if (radioButton.isChecked() && checked != radioButton) {
					final RadioButton previous=checked;
					checked = radioButton;
					if (previous != null) {
						previous.setChecked(false);
					}
					if (onCheckedChangeListener != null) {
						onCheckedChangeListener.onCheckedChanged(this, radioButton.getId());
					}
				}
			} else if (view instanceof ViewGroup) {
				final ViewGroup viewGroup = (ViewGroup)view;
				// Lets a nested button's state change pass up through this group to
				// childDrawableStateChanged() here.
				if (!viewGroup.addStatesFromChildren()) {
					viewGroup.setAddStatesFromChildren(true);
				}
			}
		}
	}
}

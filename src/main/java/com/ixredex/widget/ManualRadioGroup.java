/*
 * Keeps one checked id over a fixed set of views found by id: the constructor hooks a click
 * listener onto each view and every CompoundButton inside it, each listener calls check with its
 * own view's id, and check updates the selected, activated and checked states across all views.
 * The state lives in the views themselves plus checkedId, which only check writes.
 */
package com.ixredex.widget;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.ixredex.Utils;

/**
 * Makes views of a screen act as one radio group, wherever they sit in the layout. Each view may
 * be a button itself or a container: tapping it or anything clickable in it checks it. The checked
 * view is selected and activated, every CompoundButton in it is checked, and those in the other
 * views are unchecked.
 */
public class ManualRadioGroup {

	private final View[] views;
	private int checkedId;

	/**
	 * @param activity
	 *        The screen that holds the views.
	 * @param ids
	 *        The ids of the views, at least one. The first one starts checked.
	 */
	public ManualRadioGroup(final Activity activity, final int... ids) {
		// Each id must be found in the screen's layout; findViewById gives null otherwise and the
		// next call on it throws.
		views = new View[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Each listener captures its own id, so a tap anywhere in a view checks that view, not
			// the last one of the loop.
			final int id = ids[i];
			views[i] = activity.findViewById(id);
			final View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check(id);
				}
			};
			// A CompoundButton takes its own taps, so it needs the listener as well as its
			// container.
			views[i].setOnClickListener(click);
			// The buttons inside get the same listener, replacing any they had, so tapping a radio
			// button inside checks its whole view.
			for (final CompoundButton b : Utils.getRecursiveViews(views[i], CompoundButton.class))
				b.setOnClickListener(click);
		}
		// Starting checked makes getCheckedRadioButtonId valid before any tap.
		check(ids[0]);
	}

	/**
	 * Checks the view with the given id and unchecks the others. An id not in the group is ignored.
	 */
	public void check(final int id) {
		boolean known = false;
		for (final View v : views)
			known |= v.getId() == id;
		if (!known)
			return;
		checkedId = id;
		for (final View v : views) {
			final boolean checked = v.getId() == id;
			v.setSelected(checked);
			v.setActivated(checked);
			// Setting every button each time also undoes the toggle a CompoundButton makes on its
			// own tap, so tapping the checked view again keeps it checked.
			for (final CompoundButton b : Utils.getRecursiveViews(v, CompoundButton.class))
				b.setChecked(checked);
		}
	}

	/**
	 * @return The id of the checked view; always one of the group's ids.
	 */
	public int getCheckedRadioButtonId() {
		return checkedId;
	}
}

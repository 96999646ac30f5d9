/*
 * Shows one digit from 0 to 9 that the user changes by dragging vertically, one step per offset
 * pixels.
 */
package com.ixredex.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class NumberSlice extends TextView implements View.OnTouchListener {

	private Integer number = 0;
	private float startPos;
	private int lastDiff = 0;
	public int offset = 50;

	public NumberSlice(Context context) {
		super(context);
		setText(number.toString());
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A downward drag is positive. With offset 50, dragging 120 px down crosses steps 1
			// and 2, each adding 1 as lastDiff catches up; dragging 60 px up gives diff -1 and
			// turns 0 into 9.
			int currentDiff = (int) (startPos - event.getY()) * -1;
			int diff = currentDiff / offset;
			if (lastDiff != diff) {
				diff = diff - lastDiff;
				lastDiff = diff + lastDiff;
			} else
				diff = 0;
			if (startPos > event.getY()) {
				changeNumberTo(number.intValue() + diff);
			} else if (startPos < event.getY()) {
				changeNumberTo(number.intValue() + diff);
			}
			break;
		case MotionEvent.ACTION_DOWN:
			startPos = event.getY();
			lastDiff = 0;
			break;
		}
		this.invalidate();
		// Consumes every touch, so that after the down event is taken the move events keep
		// arriving here.
		return true;
	}

	/** Sets the shown digit, wrapping below 0 to 9 and above 9 to 0. */
	private void changeNumberTo(int i) {
		if (i < 0) {
			number = 9;
		} else if (i > 9) {
			number = 0;
		} else {
			number = i;
		}
		this.setText(number.toString());
	}

	public int getNumber() {
		return number;
	}

}

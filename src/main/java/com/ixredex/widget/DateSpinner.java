/*
 * A Spinner that shows a single entry, either "egal" when no date is chosen or the chosen date as
 * dd.MM.yyyy, and opens a date picker instead of a drop-down list. The picker writes the chosen
 * day into value through onDateSet(), while its extra negative button clears the choice again.
 * getSelectedItem() returns null when no date is chosen.
 */
package com.ixredex.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSpinner extends Spinner implements DatePickerDialog.OnDateSetListener {
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Always holds one item, whose text and id follow any and value; notifyDataSetChanged()
	 * refreshes the shown text.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public long getItemId(int i) {
			return any ? 0 : value.getTime();
		}

		@Override
		public CharSequence getItem(int i) {
			return any ? "egal" : DATE_FORMAT.format(value);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = new TextView(getContext());
			}
			((TextView)view).setText(getItem(i));
			return view;
		}

		@Override
		public int getCount() {
			return 1;
		}
	};
	private boolean any = true;
	private Date value = new Date();
	private DatePickerDialog dialog = null;

	public DateSpinner(Context context) {
		super(context);
		super.setAdapter(adapter);
	}

	public DateSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setAdapter(adapter);
	}

	public DateSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setAdapter(adapter);
	}

	@Override
	public Date getSelectedItem() {
		return any ? null : value;
	}

	/**
	 * Ignores outside adapters, so only the built-in one installed by the constructors is used.
	 */
	@Override
	public void setAdapter(SpinnerAdapter spinnerAdapter) {
	}

	@Override
	public boolean performClick() {
		if (dialog == null) {
			// Date counts years from 1900, hence the +1900; months are zero-based in both Date and
			// the picker.
			dialog = new DatePickerDialog(getContext(), this, value.getYear() + 1900, value.getMonth(), value.getDate()) {

				@Override
				public void show() {
					// Sets the negative button each time the dialog opens, with the dialog itself
					// as its click listener.
					setButton(BUTTON_NEGATIVE, "Egal", this);
					super.show();
				}

				@Override
				public void onClick(DialogInterface dialogInterface, int button) {
					if (button == BUTTON_NEGATIVE) {
						any = true;
						adapter.notifyDataSetChanged();
					} else {
						// Other buttons get the standard handling, which reports a picked date
						// through onDateSet().
						super.onClick(dialogInterface, button);
					}
				}
			};
		} else {
			dialog.updateDate(value.getYear() + 1900, value.getMonth(), value.getDate());
		}
		dialog.show();
		return true;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// Day 1 first, so a day 31 kept from before can't carry the new month into the next one.
		value.setDate(1);
		value.setYear(year - 1900);
		value.setMonth(month);
		value.setDate(day);
		any = false;
		adapter.notifyDataSetChanged();
	}
}

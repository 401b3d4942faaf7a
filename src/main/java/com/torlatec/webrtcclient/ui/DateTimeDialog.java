/*
 * Builds an alert dialog around a DateTimePicker and reports the chosen moment as epoch
 * milliseconds. The constructor seeds a shared Calendar from the given time. The picker's change
 * callback rewrites that Calendar with the picked fields, and the OK button passes its value to
 * the registered OnDateTimeSetListener. The title is formatted only once, in the constructor, from
 * the starting time, so a later set24Hour call does not change it.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.torlatec.webrtcclient.R;

import java.util.Calendar;

/**
 * A dialog with time and date function.
 */
public class DateTimeDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private Context context;
	private DateTimePicker dateTimePicker;
	private OnDateTimeSetListener onDateTimeSetListener;
	/**
	 * Holds the current selection: the picker callback writes it and the OK button reads it.
	 */
	private Calendar calendar = null;
	private boolean is24Hour;

	/**
	 * Callback invoked when the user confirms the selected date and time.
	 */
	public interface OnDateTimeSetListener {
		/**
		 * dateTime is the Calendar's value in epoch milliseconds at the moment OK is pressed.
		 */
		public void onDateTimeSet(DateTimeDialog dialog, long dateTime);
	}

	@SuppressWarnings("deprecation")
	public DateTimeDialog(Context context, long time) {
		super(context);
		this.context = context;
		calendar = Calendar.getInstance();
		dateTimePicker = new DateTimePicker(this.context, time);
		setView(dateTimePicker);
		dateTimePicker.setOnDateTimeChangedListener(new DateTimePicker.OnDateTimeChangedListener() {
			@Override
			public void onDateTimeChanged(DateTimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
				// Calling clear() first zeroes the seconds and milliseconds, because the
				// five-field set leaves every other field as it was.
				calendar.clear();
				calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
			}
		});
		calendar.setTimeInMillis(time);
		// Only the seconds are zeroed here; the millisecond part of time stays until the picker
		// reports a change.
		calendar.set(Calendar.SECOND, 0);
		Long milliSeconds = calendar.getTimeInMillis();
		setPositiveButton(this.context.getString(R.string.str_OK), this);
		setNegativeButton(this.context.getString(R.string.str_cancel), this);
		// This must run before updateTitle, because updateTitle reads is24Hour to choose the title
		// format.
		set24Hour(DateFormat.is24HourFormat(this.context));
		updateTitle(milliSeconds);
	}

	/**
	 * Update dialog title.
	 * 
	 * @param date
	 *            time in milliseconds shown in the title
	 */
	private void updateTitle(long date) {
		int flag = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		// For example, 14:30 is shown as 14:30 with the 24-hour flag and as 2:30 PM with the
		// 12-hour flag.
		flag |= is24Hour ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
		setTitle(DateUtils.formatDateTime(context, date, flag));
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener callBack) {
		onDateTimeSetListener = callBack;
	}

	/**
	 * Sets whether the title uses the 24 hour format.
	 * 
	 * @param is24Hour
	 *            true for 24 hour format
	 */
	public void set24Hour(boolean is24Hour) {
		this.is24Hour = is24Hour;
	}

	/**
	 * Create a dialog.
	 * 
	 * @return the created dialog
	 */
	@Override
	public AlertDialog create() {
		return super.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, clicks report nothing. Of the buttons, only the positive one
		// passes a value.
		if (onDateTimeSetListener != null) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				onDateTimeSetListener.onDateTimeSet(this, calendar.getTimeInMillis());
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	}
}

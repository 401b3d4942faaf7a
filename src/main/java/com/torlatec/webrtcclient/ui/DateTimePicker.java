/*
 * Combines a DatePicker and a TimePicker, inflated from a layout, into one control. It starts at
 * the given millisecond time, read in the device's default time zone. A change in either picker
 * calls notifyDateTimeChanged, which reads the current values of both pickers and passes them to
 * the listener if one is set.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.torlatec.webrtcclient.R;

import java.util.Calendar;

/** Reports every change with the whole date and time; follows the device's 12/24 hour setting. */
public class DateTimePicker extends FrameLayout {
	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private OnDateTimeChangedListener onDateTimeChangedListener;

	public interface OnDateTimeChangedListener {
		void onDateTimeChanged(DateTimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
	}

	@SuppressWarnings("deprecation")
	public DateTimePicker(Context context, long time) {
		super(context);
		inflate(context, R.layout.date_time_picker, this);
		// Calendar.getInstance uses the default zone, so the same time shows different fields on
		// devices set to different zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		datePicker = findViewById(R.id.date_time_picker_date);
		timePicker = findViewById(R.id.date_time_picker_time);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// monthOfYear here and in the listener is zero-based as in Calendar, e.g. March is 2.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						notifyDateTimeChanged();
					}
				});
		// Registered after the initial hour and minute are set, so setting them does not reach
		// this listener.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				notifyDateTimeChanged();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void notifyDateTimeChanged() {
		if (onDateTimeChangedListener != null) {
			// Each call reads all five values fresh, so a time change reports the current date
			// too, and a date change reports the current time.
			onDateTimeChangedListener.onDateTimeChanged(this, datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		}
	}

	/**
	 * May be null to stop notifications; changes made before a listener is set are not replayed.
	 */
	public void setOnDateTimeChangedListener(OnDateTimeChangedListener onDateTimeChangedListener) {
		this.onDateTimeChangedListener = onDateTimeChangedListener;
	}
}

/*
 * Shows an hour wheel and a minute wheel that offers eight fixed minute steps, and combines the
 * two into a duration in minutes. Both wheels' change listeners update the hours or minutes field
 * and then call notifyDurationChanged, which passes hours * 60 + minutes to the registered
 * listener. The ui_type string is matched case-insensitively against EXTEND_TIME or DURATION_TIME
 * and caps the hour wheel at 2 or 12.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.torlatec.webrtcclient.R;

public class DurationTimePicker extends FrameLayout {
	public static String EXTEND_TIME = "EXTENDTIME";
	public static String DURATION_TIME = "DURATIONTIME";
	private OnDurationTimeChangedListener durationChangedListener;
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private boolean enabled = true;
	private int hours = 0;
	private int minutes = 0;

	public interface OnDurationTimeChangedListener {
		void onDurationChanged(DurationTimePicker view, int duration);
	}

	public DurationTimePicker(Context context, int duration, String ui_type) {
		super(context);
		inflate(context, R.layout.durationtimepicker, this);
		hourPicker = findViewById(R.id.hour);
		hourPicker.setOnValueChangedListener(hourChangeListener);
		hourPicker.setMinValue(0);

		// the hour limit depends on the picker type
		if (EXTEND_TIME.equalsIgnoreCase(ui_type)) {
			// 2 hour extend time
			hourPicker.setMaxValue(2);
		} else if (DURATION_TIME.equalsIgnoreCase(ui_type)) {
			// 12 hour duration time
			hourPicker.setMaxValue(12);
		}
		// Splits the starting minutes: for example, 90 gives hours 1 and minutes 30, and
		// minuteToIndex maps 30 to wheel index 4.
		hours = duration / 60;
		hourPicker.setValue(hours);

		minutePicker = findViewById(R.id.minute);
		// The order of this array must match both minuteToIndex and indexToMinute, because the
		// wheel stores only the index.
		String minute[] = new String[] { "0", "10", "15", "20", "30", "40",
				"45", "50" };
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minute.length - 1);
		minutePicker.setDisplayedValues(minute);
		minutes = duration % 60;
		// A remainder outside the list, such as 25, gives index 0.
		minutePicker.setValue(this.minuteToIndex(minutes));
		minutePicker.setOnLongPressUpdateInterval(100L);
		minutePicker.setOnValueChangedListener(minuteChangeListener);
		notifyDurationChanged();
		setEnabled(isEnabled());
	}

	/**
	 * Maps a minute value to its position in the displayed array; values not listed fall through
	 * to 0.
	 */
	private int minuteToIndex(int minutes) {
		int index = 0;
		switch (minutes) {
		case 10:
			index = 1;
			break;
		case 15:
			index = 2;
			break;
		case 20:
			index = 3;
			break;
		case 30:
			index = 4;
			break;
		case 40:
			index = 5;
			break;
		case 45:
			index = 6;
			break;
		case 50:
			index = 7;
			break;
		}
		return index;
	}

	/**
	 * Field initializers run before the constructor body, so this listener is already non-null
	 * when the hour wheel registers it.
	 */
	private NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
			DurationTimePicker.this.hours = newValue;
			notifyDurationChanged();
		}
	};

	private NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
			// The wheel reports an index, not minutes; for example, index 6 becomes 45.
			DurationTimePicker.this.minutes = indexToMinute(newValue);
			notifyDurationChanged();
		}
	};

	private void notifyDurationChanged() {
		if (durationChangedListener != null) {
			durationChangedListener.onDurationChanged(this, getDuration());
		}
	}

	private int indexToMinute(int vlaue) {
		int minute = 0;
		switch (vlaue) {
		case 1:
			minute = 10;
			break;
		case 2:
			minute = 15;
			break;
		case 3:
			minute = 20;
			break;
		case 4:
			minute = 30;
			break;
		case 5:
			minute = 40;
			break;
		case 6:
			minute = 45;
			break;
		case 7:
			minute = 50;
			break;
		}
		return minute;
	}

	private int getDuration() {
		// For example, 2 hours and 45 minutes gives 165.
		return this.hours * 60 + this.minutes;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Returns early when the state is unchanged. Otherwise both wheels take the new state
		// before it is stored.
		if (this.enabled == enabled) {
			return;
		}
		super.setEnabled(enabled);
		minutePicker.setEnabled(enabled);
		hourPicker.setEnabled(enabled);
		this.enabled = enabled;
	}

	public void setOnDurationTimeChangedListener(OnDurationTimeChangedListener onDurationTimeChangedListener) {
		durationChangedListener = onDurationTimeChangedListener;
	}
}

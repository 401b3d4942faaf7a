/*
 * Wraps a DurationTimePicker in an alert dialog whose OK button reports a duration in minutes to
 * an OnDurationSetListener. The picker's change callback keeps the duration field in step with the
 * selection. The uiType string sets both the picker's hour limit and the dialog title.
 */
package com.torlatec.webrtcclient.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torlatec.webrtcclient.R;

public class DurationTimeDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private Context context;
	private DurationTimePicker picker;
	private OnDurationSetListener listener;
	private int duration;

	public interface OnDurationSetListener {
		public void onDurationSet(DurationTimeDialog dialog, int duration);
	}

	public DurationTimeDialog(Context context, int duration, String uiType) {
		super(context);
		this.context = context;
		picker = new DurationTimePicker(this.context, duration, uiType);
		setView(picker);
		picker.setOnDurationTimeChangedListener(new DurationTimePicker.OnDurationTimeChangedListener() {
			@Override
			public void onDurationChanged(DurationTimePicker picker, int duration) {
				// This runs on every hour or minute change, so OK reports the last picked total.
				DurationTimeDialog.this.duration = duration;
			}
		});
		// The callback is registered only after the picker is built, so it never sees the starting
		// value. This line seeds the field, so OK without any change reports the given duration.
		this.duration = duration;
		setPositiveButton(this.context.getString(R.string.str_OK), this);
		setNegativeButton(this.context.getString(R.string.str_cancel), this);
		// Any other uiType leaves the dialog without a title.
		if (DurationTimePicker.EXTEND_TIME.equalsIgnoreCase(uiType)) {
			setTitle(context.getResources().getString(R.string.str_select_extendtime));
		} else if (DurationTimePicker.DURATION_TIME.equalsIgnoreCase(uiType)) {
			setTitle(context.getResources().getString(R.string.str_select_duration));
		}
	}

	public void setOnDurationSetListener(OnDurationSetListener callBack) {
		listener = callBack;
	}

	@Override
	public AlertDialog create() {
		return super.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener, or for any button other than OK, nothing is reported.
		if (listener != null) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				listener.onDurationSet(this, duration);
				break;
			default:
				break;

			}
		}
	}
}

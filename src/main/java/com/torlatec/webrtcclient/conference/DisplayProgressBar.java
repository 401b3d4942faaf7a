/*
 * A view that draws up to sixteen white segments over a dark background, one segment per progress
 * unit. onMeasure caches the size that onDraw uses, and setProgress redraws. The view ignores
 * touches and returns false, so the touch is passed on rather than consumed.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torlatec.webrtcclient.R;

public class DisplayProgressBar extends View {


	private int progressValue;
	private int maxValue;
	private int viewWidth;
	private int viewHeight;

	public DisplayProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DisplayProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayProgressBar(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint bgPaint = new Paint();
		bgPaint.setColor(getResources().getColor(R.color.cciblack_5518181D));
		canvas.drawRect(0, 0, viewWidth, viewHeight, bgPaint);
		Paint progressPaint = new Paint();
		progressPaint.setColor(getResources().getColor(R.color.cciwhite));
		// The width splits into 16 steps, and each segment fills 15/16 of a step. At a width of
		// 256 a step is 16 px and a segment 15 px, so a 1 px gap separates them. At progress 16
		// the last segment spans 240 to 255.
		float moveStep = viewWidth/16f;
		float lineWidth = 15 * (viewWidth/256f);
		for (int i = 0; i<progressValue; i++) {
			float left = i * moveStep;
			canvas.drawRect(left, 0, left + lineWidth, viewHeight, progressPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return false;
	}

	public void setMax(int max) {
		maxValue = max;
	}

	public void setProgress(int progress) {
		progressValue = progress;
		invalidate();
	}
}

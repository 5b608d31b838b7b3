/*
 * Frame layout that draws a progress bar from two image views: a background stretched to fill, and
 * a progress image whose width is progress divided by max, times the measured width. setProgress
 * clamps the value to the range 0 to max and then lays the bar out again. Any width change seen in
 * onMeasure lays it out again too.
 */
package com.norvania.dianjinweb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 
 * 
 * <p>
 * 进度条控件
 */
public class CustomProgressBar extends FrameLayout {

	private ImageView backgroundView;

	private ImageView progressView;

	private int max = 100;

	private float progress = 0;

	private int viewWidth = 0;

	/**
	 * The thread that built the view; refreshProgress lays out directly only on this thread and
	 * otherwise posts the work to the host Activity's UI thread, so the context must then be an
	 * Activity.
	 */
	private long threadId = Thread.currentThread().getId();

	public CustomProgressBar(Context context) {
		super(context);
		progressView = new ImageView(context);
		progressView.setVisibility(View.INVISIBLE);

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

		addView(backgroundView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		addView(progressView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Overridden so the drawable fills the background image view instead of becoming the frame's
	 * own background.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable drawable) {
		backgroundView.setImageDrawable(drawable);
	}

	public void setProgressDrawable(Drawable drawable) {
		progressView.setImageDrawable(drawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (viewWidth == 0
				|| viewWidth != MeasureSpec.getSize(widthMeasureSpec)) {
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);

			layoutProgressView();
		}
	}

	public void setMax(int max) {
		if (max < 0) {
			max = 0;
		} else {
			this.max = max;
		}
	}

	public synchronized void setProgress(float progress) {
		if (progress < 0) {
			this.progress = 0;
		} else {
			// Clamps to max, for example a progress of 150 with max 100 is stored as 100.
			if (progress > this.max) {
				this.progress = this.max;
			} else {
				this.progress = progress;
			}
		}
		refreshProgress();
	}

	public float getProgress() {
		return progress;
	}

	public synchronized void refreshProgress() {
		if (threadId == Thread.currentThread().getId()) {
			layoutProgressView();
		} else {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					layoutProgressView();
				}
			});
		}
	}

	private void layoutProgressView() {
		float d = this.progress / this.max;
		// Bars of 10px or less are hidden. For example, at width 300 and max 100, progress 2 gives
		// 6px and stays hidden, while progress 50 gives 150px.
		if (d * viewWidth > 10 && viewWidth != 0) {
			int width = (int) (d * this.viewWidth);
			if (progressView.getVisibility() != View.VISIBLE) {
				progressView.setVisibility(View.VISIBLE);
			}
			progressView.setLayoutParams(new FrameLayout.LayoutParams(width,
					FrameLayout.LayoutParams.MATCH_PARENT));
		} else if (progressView.getVisibility() == View.VISIBLE) {
			progressView.setVisibility(View.INVISIBLE);
		}
	}
}

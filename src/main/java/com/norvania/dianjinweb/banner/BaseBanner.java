/*
 * Base for a rotating banner: a ViewSwitcher holds the pages, and a main-looper Handler sends
 * itself a message every mDuration milliseconds that calls the subclass's showNext. Window
 * visibility drives the cycle. On becoming visible it registers a configuration-change receiver
 * that calls onResize, then starts or resumes the ticks. On becoming hidden it pauses the ticks
 * and unregisters the receiver. The view begins GONE, and the first visible window makes it
 * VISIBLE through startBanner.
 */
package com.norvania.dianjinweb.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

public abstract class BaseBanner extends FrameLayout {

	public ViewSwitcher mViewSwitcher;

	public long mDuration;

	private boolean mIsRegister = false;

	private boolean mIsCreate = false;

	/**
	 * The new interval is used the next time a tick is scheduled; a tick already queued keeps its
	 * old delay.
	 */
	public void setBannerInterval(int interval) {
		mDuration = interval;
	}

	protected ConfigurationStateReceiver mConfigurationStateReceiver;

	public abstract void showNext();
	
	public BaseBanner(Context context) {
		this(context, null);
	}
	
	public BaseBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewSwitcher = new ViewSwitcher(context);
		mDuration  = DEFAULT_DURATION;
		addView(mViewSwitcher);
		
		super.onAttachedToWindow();
		// Marks that the first visible window should call startBanner, which shows the view,
		// rather than only resume.
		mIsCreate = true;
		setVisibility(GONE);
	}
	protected static final long DEFAULT_DURATION = 5000;

	private static final int HANDLER_MSG_NEXT = 1001;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_NEXT:
				// Rescheduling before showNext lets showNext cancel the cycle with pauseBanner;
				// scheduling afterwards would undo that pause.
				mHandler.sendEmptyMessageDelayed(HANDLER_MSG_NEXT, mDuration);
				showNext();
				break;

			default:
				break;
			}
		}

	};
	
	public void stopBanner() {
		setVisibility(View.GONE);
		pauseBanner();
	}

	public void pauseBanner() {
		mHandler.removeMessages(HANDLER_MSG_NEXT);
	}

	public void resumeBanner() {
		// The hasMessages check keeps a single tick queued, so repeated resumes never run the
		// cycle faster.
		if (!mHandler.hasMessages(HANDLER_MSG_NEXT)) {
			mHandler.sendEmptyMessage(HANDLER_MSG_NEXT);
		}
	}
	public void resumeBannerDelay() {
		if (!mHandler.hasMessages(HANDLER_MSG_NEXT)) {
			mHandler.sendEmptyMessageDelayed(HANDLER_MSG_NEXT, mDuration);
		}
	}

	public void startBanner() {
		// Acts only while hidden, so calling it on a visible banner does not restart the ticks.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			resumeBanner();
		}
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Zero is View.VISIBLE.
		if (visibility == 0) {
			registerConfigurationStateReceiver(getContext());
			if (mIsCreate) {
				mIsCreate = false;
				startBanner();
			}else {
				resumeBanner();
			}
		} else {
			pauseBanner();
			unregisterConfigurationStateReceiver(getContext());
		}
	}
	
	class ConfigurationStateReceiver extends BroadcastReceiver {

		public void onReceive(Context paramContext, Intent paramIntent) {
			onResize();
		}
	}

	private synchronized void registerConfigurationStateReceiver(Context context) {
		if (mConfigurationStateReceiver == null) {
			mConfigurationStateReceiver = new ConfigurationStateReceiver();
		}
		try {
			// The flag stops a second registration of the same receiver on repeated visibility
			// changes.
			if (!mIsRegister) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
				context.registerReceiver(mConfigurationStateReceiver, filter);
				mIsRegister = true;
			}
		} catch (Exception e) {
		}
	}

	private synchronized void unregisterConfigurationStateReceiver(
			Context context) {
		if (mConfigurationStateReceiver != null) {
			if (mIsRegister) {
				context.unregisterReceiver(mConfigurationStateReceiver);
				mIsRegister = false;
			}
		}
	}

	protected abstract void onResize();

}

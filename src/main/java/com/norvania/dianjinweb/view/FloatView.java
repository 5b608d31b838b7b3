/*
 * Draggable floating image button held in a phone-type overlay window, kept as one lazily created
 * static instance. attach adds it to the window hidden; setEnable starts or stops a one-second
 * Timer whose VisibilityChecker sends show or hide messages to a main-looper handler, based on
 * whether the app is in the foreground and whether its top activity is one of the configured
 * component classes. Touches move the window; on release it snaps to the left or right edge,
 * counts as a click if it moved less than the touch slop, and saves its position to the floatview
 * preferences that initView reads back. A click opens the web activity in a new task.
 */
package com.norvania.dianjinweb.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvania.dianjinweb.core.AppUtils;
import com.norvania.dianjinweb.core.ComponentConfig;
import com.norvania.dianjinweb.core.DensityUtil;
import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import java.util.Timer;
import java.util.TimerTask;

public class FloatView extends ImageView {
	/**
	 * Created by the first getInstance call with that call's context; later contexts are ignored
	 * while the instance exists.
	 */
	public static FloatView instance = null;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * downPoint holds the finger's offset inside the view, pressPoint the screen position at
	 * press, and currentPoint the latest position, in frame-relative coordinates.
	 */
	private Point downPoint = new Point();
	private Point pressPoint = new Point();
	private Point currentPoint = new Point();

	/**
	 * Gates showing only: the handler ignores show messages while this is false.
	 */
	private boolean enabled;

	private Timer timer;
	
	private TimerTask timerTask = null;

	public static synchronized FloatView getInstance(Context context) {
		if (instance == null) {
			instance = new FloatView(context);
		}
		return instance;
	}

	public void setToken(IBinder token) {
		layoutParams.token = token;
	}

	private FloatView(Context context) {
		super(context);
		initView(context);
		enabled = false;
	}
	
	public void setEnable(boolean enabled){
		// Acts only on a real change. Enabling makes a fresh Timer and checker that runs at once
		// and then every 1000 ms; disabling cancels that timer.
		if(this.enabled != enabled){
			this.enabled = enabled;
			if(this.enabled){
				timerTask = new VisibilityChecker();
				timer = new Timer();
				timer.schedule(timerTask, 0, 1000);
			} else {
				timer.purge();
				timer.cancel();
				timerTask = null;
			}
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void attach() {
		if (getParent() == null) {
			windowManager.addView(this, layoutParams);
			// Starts hidden; the visibility checker's show message makes it appear once enabled.
			setVisibility(View.GONE);
		}
	}

	public void detach() {
		try {
			// Removes the window, stops the timer and marks it disabled. Any exception is printed
			// and swallowed, which skips the remaining steps in the try.
			if (windowManager != null) {
				windowManager.removeView(this);
				timer.cancel();
				timer.purge();
				timer = null;
				enabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPosition(int x, int y) {
		int screenWidth = getScreenWidth();
		// Snaps to whichever half holds x; on a 1080px-wide screen, x 600 becomes 1080 and x 400
		// becomes 0, while y is kept as given.
		if (x > screenWidth / 2) {
			layoutParams.x = screenWidth;
		} else {
			layoutParams.x = 0;
		}

		layoutParams.y = y;
		windowManager.updateViewLayout(FloatView.this, layoutParams);
	}

	private void initView(final Context context) {
		windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService("window");

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = 1;
		// Not focusable and not touch-modal, so key input and touches outside the button go to the
		// windows behind it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		Point initialPos = getInitialPosition();
		layoutParams.x = initialPos.x;
		layoutParams.y = initialPos.y;
		layoutParams.width = DensityUtil.dpToPx(context, 72);
		layoutParams.height = DensityUtil.dpToPx(context, 72);

		setScaleType(ImageView.ScaleType.FIT_XY);
		// The bundled image shows first; a saved icon URL, once it loads to a non-null bitmap,
		// replaces it.
		setImageDrawable(DrawableLoader.loadDrawable(context, ServiceLocator
				.getSdkCore().getTheme(), "dianjin_cat_x.png"));

		String iconUrl = getIconUrl();
		if (!TextUtils.isEmpty(iconUrl)) {
			ImageLoader.getInstance().load(iconUrl, true,
					new ImageLoader.ImageCallback() {

						@Override
						public void onImageLoaded(Bitmap bitmap, String url) {
							if (bitmap != null) {
								setImageBitmap(bitmap);
							}
						}
					});
		}

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent addChargeIntent = new Intent(FloatView.this.getContext(), DianjinWebAcitivity.class);
				addChargeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				FloatView.this.getContext().startActivity(addChargeIntent);
			}
		});
		setClickable(true);
	}

	private String getIconUrl() {
		return getContext().getApplicationContext()
				.getSharedPreferences("floatview", Context.MODE_PRIVATE)
				.getString("icon_url", "");
	}

	private Point getInitialPosition() {
		Point point = new Point();
		SharedPreferences savedPref = getContext().getApplicationContext()
				.getSharedPreferences("floatview", Context.MODE_PRIVATE);
		point.x = savedPref.getInt("position_x", 0);
		// With no saved position, y defaults to the screen height, which puts the button at the
		// lower left under top-left gravity.
		point.y = savedPref.getInt("position_y", getScreenHeight());
		return point;
	}

	private void savePosition() {
		SharedPreferences savedPref = getContext().getApplicationContext()
				.getSharedPreferences("floatview", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedPref.edit();
		editor.putInt("position_x", layoutParams.x);
		editor.putInt("position_y", layoutParams.y);
		editor.commit();
	}

	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
		int width = 0;
		if (windowManager != null) {
			width = windowManager.getDefaultDisplay().getWidth();
		}
		return width;
	}

	@SuppressWarnings("deprecation")
	private int getScreenHeight() {
		int height = 0;
		if (windowManager != null) {
			height = windowManager.getDefaultDisplay().getHeight();
		}
		return height;
	}

	/**
	 * Built on the main looper so the timer thread never changes visibility itself: 1002 shows the
	 * view only while enabled, and 1001 always hides it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 1002:
				if(enabled){
					show();
				}
				break;
			case 1001:
				hide();
				break;
			}
		}
	};

	public boolean onTouchEvent(MotionEvent event) {
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);

		currentPoint.x = (int) event.getRawX();
		// Subtracting the visible frame's top puts y in the same frame as the window position that
		// dragView sets.
		currentPoint.y = ((int) event.getRawY()) - frame.top;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The offset inside the view keeps the same point under the finger while dragging: raw
			// x 500 with an offset of 30 moves the window to x 470.
			downPoint.x = (int) event.getX();
			downPoint.y = (int) event.getY();
			pressPoint.x = currentPoint.x;
			pressPoint.y = currentPoint.y;
			break;
		case MotionEvent.ACTION_MOVE:
			dragView();
			break;
		case MotionEvent.ACTION_UP:
			snapToEdge();
			// checkTap compares finger positions, not window positions, so snapping first does not
			// change whether the release counts as a click.
			checkTap();
			invalidate();
			savePosition();
			break;
		}
		// Every event is consumed, so the click listener runs only through checkTap's
		// performClick.
		return true;
	}

	private void checkTap() {
		// Both axes must move less than the slop; with a slop of 8, a move of 5 by 3 is a click,
		// while 5 by 9 is not.
		if ((Math.abs(currentPoint.x - pressPoint.x) < ViewConfiguration
				.getTouchSlop())
				&& (Math.abs(currentPoint.y - pressPoint.y) < ViewConfiguration
						.getTouchSlop()))
			performClick();
	}

	private void dragView() {
		layoutParams.x = (currentPoint.x - downPoint.x);
		layoutParams.y = (currentPoint.y - downPoint.y);
		windowManager.updateViewLayout(this, layoutParams);
	}

	private void snapToEdge() {
		int screenWidth = getScreenWidth();
		if (currentPoint.x > screenWidth / 2) {
			layoutParams.x = screenWidth;
		} else {
			layoutParams.x = 0;
		}
		windowManager.updateViewLayout(this, layoutParams);
	}

	class VisibilityChecker extends TimerTask {

		private VisibilityChecker() {
		}

		@Override
		public void run() {

			if (AppUtils.isAppForeground(getContext().getApplicationContext())) {

				if (AppUtils.isTopActivityIn(getContext()
						.getApplicationContext(),
						ComponentConfig.componentClassNames)) {
					// Hidden while one of the listed component activities is on top or the app is
					// in the background; otherwise shown if enabled and not already visible.
					if (getVisibility() == VISIBLE) {
						FloatView.this.handler.sendEmptyMessage(1001);
					}
				} else if (getVisibility() != VISIBLE && isEnabled(FloatView.this)) {
					FloatView.this.handler.sendEmptyMessage(1002);
				}
			} else if (getVisibility() == VISIBLE) {
				FloatView.this.handler.sendEmptyMessage(1001);
			}

		}

	}

	public static boolean isEnabled(FloatView floatView) {
		return floatView.enabled;
	}
}

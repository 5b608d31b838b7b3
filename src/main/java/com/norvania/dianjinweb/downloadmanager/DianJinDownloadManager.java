/*
 * Builds the download-manager screen entirely in code: a title bar with back and edit buttons, a
 * one-pixel divider, then an expandable list of downloading and history tasks. onCreate builds the
 * views first, then checkInit either loads data at once, when DownloadController reports it is
 * loaded, or runs the init service through an AsyncTaskQueue and calls refreshList when it
 * returns. loadData creates the adapter, expands every group, registers downloadListener and wires
 * the edit button. onDestroy removes that same listener. The static accessors give other classes,
 * such as the listener built with this activity, access to the list, adapter and edit button, and
 * let them reload the list.
 */
package com.norvania.dianjinweb.downloadmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.AsyncTaskQueue;
import com.norvania.dianjinweb.core.DensityUtil;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DownloadItemUpdater;
import com.norvania.dianjinweb.core.DownloadListAdapter;
import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.DrawableUtils;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.ThemeColors;

public class DianJinDownloadManager extends Activity {
	private LinearLayout rootLayout;
	private ExpandableListView listView;
	private DownloadListAdapter adapter;
	private int mode = 0;
	/**
	 * Assigned in createTitleBar during initViews; loadData later attaches its click handler, so
	 * the views must be built before any data load.
	 */
	private TextView editButton;

	/**
	 * One instance for the activity's lifetime, because onDestroy must pass the same object to
	 * removeTaskChangeListener that loadData passed to addTaskChangeListener.
	 */
	private DownloadController.TaskChangeListener downloadListener = new DownloadRefresher(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: checkInit may call loadData straight away, and loadData uses listView and
		// editButton.
		initViews();
		checkInit();
	}

	private void initViews() {
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(createListParams());
		rootLayout.setBackgroundColor(0xffffffff);
		setContentView(rootLayout);

		rootLayout.addView(createTitleBar(), createTitleParams());

		View line = new View(this);
		line.setBackgroundColor(ThemeColors.Palette.tealColor);
		// Height 1 is in raw pixels, not dp, so the divider is one pixel thick on every density.
		rootLayout.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		listView = createListView();
		rootLayout.addView(listView, createListParams());
	}

	private ExpandableListView createListView() {
		ExpandableListView listView = new ExpandableListView(this);
		// Null indicator and divider remove the default group arrows and row separators; the
		// adapter's own views carry the styling.
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		listView.setBackgroundColor(0xffffffff);
		listView.setVerticalScrollBarEnabled(false);
		return listView;
	}

	private LinearLayout.LayoutParams createListParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return params;
	}

	private void initSdkAsync(final Context context) {
		new AsyncTaskQueue() {

			@Override
			public Object doWork(Object... params) {
				// Runs the full SDK initialisation with the activity as context; onResult then
				// rebuilds the list through refreshList.
				ServiceLocator.getInitService().initAll(context);
				return null;
			};

			@Override
			public void onResult(Object result, String tag) {
				// a screen closed before the init ended registers no listener
				if (!isFinishing()) {
					DianJinDownloadManager.refreshList(DianJinDownloadManager.this);
				}
				super.onResult(result, tag);
			}
		}.startNewTask();
	}

	private void checkInit() {
		DownloadController ctrl = DownloadController.getInstance();
		// An unloaded controller takes the asynchronous path, so the list stays empty until the
		// init work finishes.
		if (!ctrl.isLoaded()) {
			initSdkAsync(this);
		} else {
			loadData();
		}
	}

	private void loadData() {
		DownloadController modelMgr = DownloadController.getInstance();
		adapter = new DownloadListAdapter(DianJinDownloadManager.this,
				modelMgr.getDownloadingTasks(), modelMgr.getHistoryTasks());

		listView.setAdapter(adapter);
		// Expands every group the adapter reports, so both task sections show their rows without a
		// tap.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		modelMgr.addTaskChangeListener(downloadListener);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles first and then reads isEditing, so the label always matches the new
				// state: "完成" (done) while editing and "编辑" (edit) otherwise.
				getAdapter(DianJinDownloadManager.this).toggleEditing();
				getEditButton(DianJinDownloadManager.this)
						.setText(
								getAdapter(DianJinDownloadManager.this)
										.isEditing() ? "完成" : "编辑");
			}
		});
	}

	@Override
	protected void onDestroy() {
		DownloadController modelMgr = DownloadController.getInstance();
		// Unregisters the listener that loadData added, so the controller keeps no reference to
		// this finished activity.
		modelMgr.removeTaskChangeListener(downloadListener);
		super.onDestroy();
	}

	private RelativeLayout createTitleBar() {
		RelativeLayout title = new RelativeLayout(this);
		title.addView(createBackButton(), createBackParams());
		editButton = createEditButton();
		title.addView(editButton, createEditParams());
		title.addView(createTitleText(), createTitleTextParams());
		title.setBackgroundColor(ThemeColors.Palette.selectedAccentColor);
		return title;
	}

	private LinearLayout.LayoutParams createTitleParams() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dpToPx(this, 48));
		return params;
	}

	private ImageView createBackButton() {
		ImageView close = new ImageView(this);
		close.setScaleType(ImageView.ScaleType.FIT_XY);
		close.setImageDrawable(DrawableLoader.loadDrawable(this,
				ServiceLocator.getSdkCore().getTheme(), "title_back.png"));
		// A 6dp inset inside the 32dp square shrinks the arrow image inside its pressed-state
		// background.
		int padding = DensityUtil.dpToPx(this, 6);
		close.setPadding(padding, padding, padding, padding);
		DrawableUtils.setStateColorBackground(this, close,
				ThemeColors.Palette.selectedPrimaryColor, 0, 0);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DianJinDownloadManager.this.finish();
			}
		});
		return close;
	}

	private RelativeLayout.LayoutParams createBackParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DensityUtil.dpToPx(this, 32), DensityUtil.dpToPx(this, 32));
		// Pinned to the left edge with an 8dp gap; createEditParams mirrors this on the right with
		// a wider 54dp button.
		params.leftMargin = DensityUtil.dpToPx(this, 8);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
	}

	private TextView createEditButton() {
		TextView text = new TextView(this);
		text.setTextColor(0xffffffff);
		text.setTextSize(16);
		// The first drawable is the normal state and the second the pressed state; the last
		// argument is null.
		DrawableUtils.setStateDrawableBackground(this, text,
				DrawableLoader.loadDrawable(this,
						ServiceLocator.getSdkCore().getTheme(), "btn_edit.png"),
				DrawableLoader.loadDrawable(this,
						ServiceLocator.getSdkCore().getTheme(), "btn_edit_p.png"),
				null);
		text.setGravity(Gravity.CENTER);
		text.setText("编辑");
		return text;
	}

	private RelativeLayout.LayoutParams createEditParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DensityUtil.dpToPx(this, 54), DensityUtil.dpToPx(this, 32));
		params.rightMargin = DensityUtil.dpToPx(this, 8);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
	}

	private TextView createTitleText() {
		TextView title = new TextView(this);
		title.setText("下载管理");
		title.setTextSize(20);
		title.setTextColor(0xffffffff);
		return title;
	}

	private RelativeLayout.LayoutParams createTitleTextParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The title is centred in the whole bar, not in the space left between the two buttons.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Static accessors take the activity as an argument so helper classes can reach its private
	 * views and adapter.
	 */
	public static ExpandableListView getListView(DianJinDownloadManager dianJinDownloadManager) {
		return dianJinDownloadManager.listView;
	}

	public static DownloadListAdapter getAdapter(DianJinDownloadManager dianJinDownloadManager) {
		return dianJinDownloadManager.adapter;
	}
	
	/**
	 * Re-runs loadData in full: a new adapter over the controller's current task lists, the groups
	 * expanded again, and the listener registered again.
	 */
	public static void refreshList(DianJinDownloadManager dianJinDownloadManager){
		dianJinDownloadManager.loadData();
	}
	

	public static TextView getEditButton(DianJinDownloadManager dianJinDownloadManager){
		return dianJinDownloadManager.editButton;
	}
}

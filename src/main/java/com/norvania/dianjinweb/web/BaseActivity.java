/*
 * Wraps every screen in a root FrameLayout that stacks the caller's content view under a loading
 * overlay and a failure overlay, so subclasses switch between page, spinner and error states with
 * showProgress, hideProgress, showFailed and hideFailed. onCreate must run first because it
 * creates rootLayout, and every content and overlay method adds to it. Content views are inserted
 * at index 0 so they sit beneath any overlay, and the show methods call bringToFront so the active
 * overlay draws on top. A tap on the default failure page, or on a supplied retry control, goes
 * through retryListener to onRetry, which subclasses override to reload.
 */
package com.norvania.dianjinweb.web;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.core.DensityUtil;
import com.norvania.dianjinweb.core.DrawableUtils;
import com.norvania.dianjinweb.core.HandlerHolder;
import com.norvania.dianjinweb.core.ThemeColors;

/**
 * 基础Activity，用来实现进度显示／页面显示／错误页面显示
 * 
 */
public class BaseActivity extends Activity {

    /** 失败或者空页面是否在底部添加占位 */
    private boolean showExtraPadding = true;

    /** Root FrameLayout */
    private FrameLayout rootLayout;
    /** 失败或者空页面提示的Layout */
    private View loadFailedView;
    /** 加载中的视图 */
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super runs first, then the title is turned off before any content is set, since window
        // features must be requested before setContentView. The root is installed through
        // super.setContentView because this class's own overrides add into rootLayout, which does
        // not exist until the next lines.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootLayout = new FrameLayout(this);
        // This colour shows wherever neither the content nor an overlay covers the root.
        rootLayout.setBackgroundColor(ThemeColors.Palette.pageBackgroundColor);
        super.setContentView(rootLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume posts what-code 2 with this activity as obj to the shared handler, and
        // onPause posts 3, so the handler gets the two events in pairs for each activity.
        HandlerHolder.getHandler().obtainMessage(2, this).sendToTarget();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HandlerHolder.getHandler().obtainMessage(3, this).sendToTarget();
    }

    /**
     * 初始化错误页面
     */
    protected void initFailedView() {
        // Built on first use by showFailed and added after the content, so it sits above it; GONE
        // keeps it out of layout until it is shown.
        loadFailedView = createFailedLayout();
        // The white background hides the content underneath while the failure page is visible.
        loadFailedView.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        loadFailedView.setVisibility(View.GONE);
        rootLayout.addView(loadFailedView, params);
    }

    /**
     * 初始化默认等待进度显示
     */
    protected void initProgressView() {
        // The default progress layout fills the whole root and has a white background, so while
        // visible it covers the page rather than floating over it.
        progressView = createProgressLayout();
        rootLayout.addView(progressView, createProgressParams());
    }

    /**
     * Set the activity content from a layout resource. The resource will be
     * inflated, adding all top-level views to the activity.
     * 
     * @param resId Resource ID to be inflated.
     * 
     * @see #setContentView(android.view.View)
     * @see #setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(int resId) {
        // Inflating with a null parent drops the layout's own root params; the one-argument
        // overload then applies MATCH_PARENT inside the root.
        setContentView(LayoutInflater.from(this).inflate(resId, null));
    }

    /**
     * Sets the content of the Activity's content view to the specified view.
     * 
     * @param view The desired content to display.
     */
    @Override
    public void setContentView(View view) {
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                           LayoutParams.MATCH_PARENT);
        // Index 0 places the content beneath any overlay already added. Unlike the two-argument
        // overload, nothing is removed, so a second call keeps the earlier content view in the
        // root as well.
        rootLayout.addView(view, 0, params);
    }

    /**
     * Sets the content of the Activity's content view to the specified view with a custom
     * LayoutParams object.
     *
     * @param view The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // When three children are present, for example content, progress and failure views, the
        // bottom child at index 0 is removed and the new view takes its place; with fewer children
        // the view is only inserted at the bottom.
        if (rootLayout.getChildCount() >= 3) {
            rootLayout.removeViewAt(0);
        }
        rootLayout.addView(view, 0, params);
    }

    /**
     * 设置用户自定义的模块显示
     * 
     * @param view
     */
    public void setProgressView(View view) {
        // Removing the previous progress view keeps at most one progress view in the root.
        if (null != progressView) {
            rootLayout.removeView(progressView);
        }
        progressView = view;
        // A custom progress view is wrap-content and centred, while the default one fills the
        // screen.
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                           LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        rootLayout.addView(progressView, params);

        // It starts hidden; showProgress makes it visible. INVISIBLE, unlike GONE, keeps it
        // measured.
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置用户自定义的失败显示，retryButtonId 为点击后重试的控件ID
     * 
     * @param view
     * @param retryButtonId
     */
    public void addFailedView(View view, int retryButtonId) {
        // Any earlier failure view, default or custom, is removed so only one exists.
        if (null != loadFailedView) {
            rootLayout.removeView(loadFailedView);
        }
        loadFailedView = view;
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                           LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        rootLayout.addView(loadFailedView, params);
        // An id of -1, View.NO_ID, as setLoadFailedView passes, makes findViewById return null, so
        // no retry listener is attached.
        View retryButton = view.findViewById(retryButtonId);
        if (retryButton != null) {
            retryButton.setOnClickListener(retryListener);
        }
        // It stays hidden until showFailed.
        loadFailedView.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置用户自定义的失败显示
     * 
     * @param view
     */
    public void setLoadFailedView(View view) {
        // Passing -1 means no control inside the view triggers onRetry.
        addFailedView(view, -1);
    }

    /**
     * 显示等待进度条
     */
    public void showProgress() {
        // The default overlay is built lazily the first time progress is shown.
        if (null == progressView) {
            initProgressView();
        }

        // bringToFront moves it to the last child, so it draws above the failure view even if that
        // view was added later.
        progressView.bringToFront();
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏等待进度条
     */
    public void hideProgress() {
        // The null check lets callers hide progress before any progress view exists.
        if (null != progressView) {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示错误或者空页面
     */
    public void showFailed() {
        // The default failure page is created lazily on first use.
        if (null == loadFailedView) {
            initFailedView();
        }

        // The failure view moves to the top of the child order, above content and progress.
        loadFailedView.bringToFront();
        loadFailedView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏错误或者空页面
     */
    public void hideFailed() {
        if (null != loadFailedView) {
            loadFailedView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The base version only hides the failure page; overrides call super to keep that and then
     * reload.
     */
    public void onRetry() {
        hideFailed();
    }

    /*
     * private Methods
     */

    /**
     * 创建失败后显示的Layout
     * 
     * @return Failed LinearLayout
     */
    private LinearLayout createFailedLayout() {
        // Builds a vertical stack of a spacer, the weighted error content and, when
        // showExtraPadding is true, a second spacer. The weight-1 content takes the height left
        // after the 50dp spacers. Blocking descendant focus keeps focus off the children.
        LinearLayout failedLayout = new LinearLayout(this);
        failedLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        failedLayout.setOrientation(LinearLayout.VERTICAL);
        failedLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        failedLayout.addView(createSpacer());
        failedLayout.addView(createErrorContent());
        if (showExtraPadding) failedLayout.addView(createSpacer());
        return failedLayout;
    }

    private TextView createSpacer() {
        TextView spacer = new TextView(this);
        // INVISIBLE rather than GONE, so the spacer still takes its 50dp of height.
        spacer.setVisibility(View.INVISIBLE);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                             DensityUtil.dpToPx(this, 50)));
        return spacer;
    }

    private ImageView createNoDataImage() {
        ImageView nodataImage = new ImageView(this);
        nodataImage.setImageDrawable(DrawableUtils.loadAssetDrawable(this, "dianjin_none_data.png"));
        return nodataImage;
    }

    private LinearLayout createNoDataLayout() {
        LinearLayout nodataLayout = new LinearLayout(this);
        nodataLayout.setGravity(Gravity.CENTER);
        // The image is 103 by 80 dp and centred in its row.
        nodataLayout.addView(createNoDataImage(), createNoDataImageParams());
        return nodataLayout;
    }

    private LinearLayout.LayoutParams createNoDataImageParams() {
        return new LinearLayout.LayoutParams(DensityUtil.dpToPx(this, 103),
                                             DensityUtil.dpToPx(this, 80));
    }

    private RelativeLayout.LayoutParams createErrorTextParams() {
        RelativeLayout.LayoutParams errorTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The 7dp top margin and the ABOVE rule place the image block above the view with id
        // 10003, the id createErrorText gives the error text; both must sit in the same
        // RelativeLayout for the rule to resolve.
        errorTextParams.topMargin = DensityUtil.dpToPx(this, 7);
        errorTextParams.addRule(RelativeLayout.ABOVE, 10003);
        return errorTextParams;
    }

    private TextView createErrorText() {
        TextView errorText = new TextView(this);
        // This id must match the ABOVE rule in createErrorTextParams.
        errorText.setId(10003);
        errorText.setGravity(Gravity.CENTER);
        errorText.setTextSize(18);
        // Html.fromHtml colours the middle phrase differently from the rest; the tap is handled by
        // the whole error area, not by a link in the text.
        errorText.setText(Html.fromHtml("<font color=\"#666666\">网络异常，</font><font color=\"#0699f6\">点击屏幕</font><font color=\"#666666\">刷新！</font>"));
        return errorText;
    }

    private RelativeLayout.LayoutParams createCenterParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Centres the error text within the error content.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    private RelativeLayout createErrorContent() {
        RelativeLayout errorContent = new RelativeLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 inside the vertical failure layout makes this area take all height not used by
        // the spacers.
        params.weight = 1;
        errorContent.setLayoutParams(params);

        // Clickable so taps anywhere on the area reach retryListener.
        errorContent.setClickable(true);
        // 填充上部分错误布局
        errorContent.addView(createErrorText(), createCenterParams());

        // Added after the text whose id its rule refers to, and laid out above it.
        errorContent.addView(createNoDataLayout(), createErrorTextParams());

        // The whole error area triggers a retry, matching the tap hint in the text.
        errorContent.setOnClickListener(retryListener);

        return errorContent;
    }

    /**
     * 创建进度View
     * 
     * @return loading LinearLayout
     */
    private LinearLayout createProgressLayout() {
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        // Blocking descendant focus keeps focus off the spinner's children.
        loadingLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        loadingLayout.setBackgroundColor(Color.WHITE);

        loadingLayout.addView(createLoadingView(), createWrapContentParams());
        return loadingLayout;
    }

    private FrameLayout.LayoutParams createProgressParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    private LinearLayout createLoadingView() {
        LinearLayout loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        ImageView progressImage = new ImageView(this);
        progressImage.setImageDrawable(DrawableUtils.loadAssetDrawable(this, "loading.png"));
        // Turns from 0 to 359 degrees about the image centre, repeating forever at a linear rate;
        // 1000 ms per turn gives one full turn per second.
        RotateAnimation animation = new RotateAnimation(0.0f, +359.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        loadingView.addView(progressImage, createLoadingImageParams());
        // The animation is started while the view is being built, so the spinner is already
        // rotating when the overlay is first shown.
        progressImage.startAnimation(animation);
        loadingView.setGravity(Gravity.CENTER_VERTICAL);
        return loadingView;
    }

    private LinearLayout.LayoutParams createLoadingImageParams() {
        LinearLayout.LayoutParams loadingImageParams = new LinearLayout.LayoutParams(DensityUtil.dpToPx(this,
                48), DensityUtil.dpToPx(this, 48));
        loadingImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        return loadingImageParams;
    }

    private LinearLayout.LayoutParams createWrapContentParams() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
        default:
            break;
        }
    }

    /**
     * Shared by the default error area and any custom retry control. A field initializer creates
     * it before onCreate, so it exists before any failure view is built, and it calls onRetry at
     * click time so a subclass override runs.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRetry();
        }
    };
}

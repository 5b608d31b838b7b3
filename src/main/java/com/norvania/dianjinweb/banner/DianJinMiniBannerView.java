package com.norvania.dianjinweb.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.core.DensityUtil;

/**
 * 小条广告的展示控件，LinearLayout 包括一个icon一个text
 */
public class DianJinMiniBannerView extends LinearLayout {
    /**
     * banner icon
     */
    public ImageView mIconImageView;
    /**
     * banner text
     */
    public TextView mTextView;
    /**
     * 字号大小
     */
    private static final int TEXT_SIZE = 14;
    /**
     * icon边长
     */
    private static final int ICON_SIZE = 20;
    /**
     * 控件高度
     */
    private static final int HEIGHT = 24;
    /**
     * 控件中icon和文字的间距
     */
    private static final int MARGIN = 6;
    /**
     * 一个广告条的高度
     */
    private int mHeight;
    /**
     * 可用宽度
     */
    private int mWidth;

    /**
     * Written by the owning banner when it binds an entry, and read back when the shown row is
     * tapped.
     */
    public String mDetailUrl;

    public DianJinMiniBannerView(Context context) {
        super(context);

        init();
    }

    private WindowManager mWindowManager;

    private float mDensity;

    private void init() {
        mDensity = getContext().getResources().getDisplayMetrics().density;

        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Uses the full display width, unlike DianJinBannerView, which takes the shorter side; in
        // landscape this is the long side.
        mWidth = mWindowManager.getDefaultDisplay().getWidth();
        // The height is fixed here, and resize never changes it.
        mHeight = DensityUtil.dpToPx(getContext(), HEIGHT);

        this.setOrientation(LinearLayout.HORIZONTAL);
        // FrameLayout params, since the ViewSwitcher holding these rows is a FrameLayout.
        this.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));

        // Gravity.CENTER centers the icon and text together as one group within the row.
        this.setGravity(Gravity.CENTER);

        mIconImageView = createIconView();
        mTextView = createTextView();

        addView(mIconImageView);
        addView(mTextView);

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Same check as in DianJinBannerView: the params are replaced only when the display width
     * differs from the stored one.
     */
    void resize(){
        int currentWidth = mWindowManager.getDefaultDisplay().getWidth();
        if(mWidth != currentWidth){
            mWidth = currentWidth;
            this.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));
            this.requestLayout();
        }
    }

    private ImageView createIconView() {
        ImageView iconImageView = new ImageView(getContext());
        iconImageView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dpToPx(getContext(), ICON_SIZE), DensityUtil.dpToPx(getContext(), ICON_SIZE)));
        return iconImageView;
    }

    private TextView createTextView() {
        TextView textView = new TextView(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = DensityUtil.dpToPx(getContext(), MARGIN);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // The one-argument setTextSize takes scaled pixels, so 14 follows the user's font scale.
        textView.setTextSize(TEXT_SIZE);
        // A single line keeps long descriptions from growing past the fixed row height.
        textView.setSingleLine();
        return textView;
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public ImageView getIconView() {
        return mIconImageView;
    }

    public TextView getTextView() {
        return mTextView;
    }

    /**
     * 设置广告的点击事件监听器
     *
     * @param listener {@link android.view.View.OnClickListener}
     */
    void setADClickListener(View.OnClickListener listener) {
        // The listener covers the whole row, both icon and text.
        setClickable(true);
        setOnClickListener(listener);
    }
}

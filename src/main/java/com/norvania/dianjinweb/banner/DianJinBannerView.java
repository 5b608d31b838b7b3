/*
 * Builds a banner ad view sized from the screen: its width is the shorter display side and its
 * height is that width times 0.15625, so a 640-pixel side gives 640 by 100. init creates an ad
 * image that fills this area and lays a close button over the image's right edge. Each setImage
 * overload first shows the bundled default picture, and the URL overloads then start an
 * ImageLoader download. resize follows later display width changes, and the two click setters make
 * the images react to taps.
 */
package com.norvania.dianjinweb.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.DrawableUtils;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.ServiceLocator;

/**
 * 用于显示横幅广告的{@link android.widget.RelativeLayout}
 */
public class DianJinBannerView extends RelativeLayout {
    /**
     * 广告展示内容
     */
    public ImageView mADImageView;
    /**
     * 广告关闭时显示的关闭按钮图片
     */
    private ImageView mCloseButton;
    /**
     * 图片加载完成前展示的默认图片
     */
    private Drawable mDefaultDrawable;
    /**
     * 当前宽
     */
    private int mWidth;
    /**
     * 当前高
     */
    private int mHeight;
    /**
     * 广告内容区域宽高比例
     */
    private static final float PROPORTION = 0.15625f;
    /**
     * 关闭按钮距广告内容右边的间距
     */
    private static final int RIGHT_MARGIN = 8;
    /**
     * 当前Context的WindowManager
     */
    private WindowManager mWindowManager;
    public String mDetailUrl;

    public DianJinBannerView(Context context) {
        super(context);

        init();
    }

    /**
     * Replaces this view's layout params only when the current display width differs from the
     * stored one. mHeight is kept, so the height fixed in init stays, and the child params built
     * in init are not touched.
     */
    void resize(){
        int currentWidth = mWindowManager.getDefaultDisplay().getWidth();
        if(mWidth != currentWidth){
            mWidth = currentWidth;
            this.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));
            this.requestLayout();
        }
    }

    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        //获取竖屏状态宽高
        int widthPixels = mWindowManager.getDefaultDisplay().getWidth();
        int heightPixels = mWindowManager.getDefaultDisplay().getHeight();

        // Taking the smaller side gives the portrait width whatever the orientation at creation; a
        // 1920x1080 landscape display yields 1080.
        mWidth = heightPixels < widthPixels ? heightPixels : widthPixels;
        // The cast truncates: 1080 * 0.15625 = 168.75 becomes 168.
        mHeight = (int) (mWidth * PROPORTION);

        // These are FrameLayout params, matching a FrameLayout parent.
        setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));

        mDefaultDrawable = DrawableUtils.loadAssetDrawable(getContext(), "default_banner.png");
        mADImageView = createADImageView();
        // The ad view must be created, with its id set, before the close button params are built,
        // because their ALIGN_RIGHT rule reads mADImageView.getId().
        mCloseButton = createCloseButton();
        addView(mADImageView, createADImageViewLayoutParams());
        addView(mCloseButton, createCloseButtonLayoutParams());
    }

    private ImageView createCloseButton() {
        ImageView closeView = new ImageView(getContext());
        closeView.setScaleType(ImageView.ScaleType.FIT_XY);
        return closeView;
    }

    private RelativeLayout.LayoutParams createCloseButtonLayoutParams() {
        // The button is square at half the banner height, so a 168-pixel banner gives 84 by 84
        // (integer division). The 8-pixel right margin is raw pixels and is not density-scaled.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mHeight / 2, mHeight / 2);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(ALIGN_RIGHT, mADImageView.getId());
        layoutParams.rightMargin = RIGHT_MARGIN;
        return layoutParams;
    }

    private ImageView createADImageView() {
        ImageView adView = new ImageView(this.getContext());
        adView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A fixed id is needed so the close button's ALIGN_RIGHT rule can point at this view.
        adView.setId(2000);
        return adView;
    }

    private RelativeLayout.LayoutParams createADImageViewLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
        layoutParams.addRule(CENTER_IN_PARENT);
        return layoutParams;
    }

    /***
     * 设置广告展示Image，同时加载默认Image
     * @param imageUrl 图片下载路径
     */
    public void setImage(String imageUrl) {
        // The default image goes in first so the area is not empty while the download runs.
        mADImageView.setImageDrawable(mDefaultDrawable);

        ImageLoader.getInstance().load(imageUrl, true, new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                // A null bitmap leaves the default image in place.
                if (bitmap != null) {
                    mADImageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /***
     * 设置加载图片方法
     * @param imageUrl 图片下载路径
     * @param callback 图片加载回调
     */
    public void setImage(String imageUrl, ImageLoader.ImageCallback callback) {
        // Only this overload gives the close button its themed image; the other overloads leave it
        // unchanged. This method does not put the loaded bitmap into mADImageView itself, so the
        // given callback decides what is done with it.
        mCloseButton.setImageDrawable(DrawableLoader.loadDrawable(getContext(), ServiceLocator.getSdkCore().getTheme(), "btn_close.png"));
        mADImageView.setImageDrawable(mDefaultDrawable);

        ImageLoader.getInstance().load(imageUrl, true, callback);
    }

    /***
     * 设置展示图片
     * @param drawable 要展示的drawable
     */
    public void setImage(Drawable drawable) {
        mADImageView.setImageDrawable(drawable);
    }

    /***
     * 设置关闭按钮点击事件监听方法
     * @param listener {@link android.view.View.OnClickListener}
     */
    void setCloseListener(View.OnClickListener listener) {
        // Marked clickable so the button, added after the ad image and drawn over it, takes taps
        // in its area.
        mCloseButton.setClickable(true);
        mCloseButton.setOnClickListener(listener);
    }

    /***
     * 设置广告点击事件监听方法
     * @param listener {@link android.view.View.OnClickListener}
     */
    void setADClickListener(View.OnClickListener listener) {
        mADImageView.setClickable(true);
        mADImageView.setOnClickListener(listener);
    }

    /**
     * Returns the width last set by init or resize; the height comes from init only.
     */
    int getBannerWidth() {
        return mWidth;
    }

    int getBannerHeight() {
        return mHeight;
    }
}

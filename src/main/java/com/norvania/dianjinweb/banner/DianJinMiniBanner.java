/*
 * Rotates a list of recommended apps through two DianJinMiniBannerView rows held in the inherited
 * view switcher, which slides each new row in from the right. The first showNext fetches the list.
 * Each later call fills the hidden row with the next entry and flips. At the end of the list it
 * either restarts from entry 0 or fetches a fresh list. mIsFirstViewShow records which row is on
 * screen, so getNextBannerView returns the other one. Apps already installed are dropped from
 * every fetched list, and a tap opens the shown row's detail url in DianjinWebAcitivity.
 */
package com.norvania.dianjinweb.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.norvania.dianjinweb.core.Animations;
import com.norvania.dianjinweb.core.AppRecommend;
import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.InstalledAppManager;
import com.norvania.dianjinweb.core.ResultCallback;
import com.norvania.dianjinweb.core.ResultCode;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.ThemeColors;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import java.util.ArrayList;
import java.util.List;

/***
 * 横向滚动小条广告
 */
public class DianJinMiniBanner extends BaseBanner {
    /***
     * 正在展示的第一条ad
     */
    private DianJinMiniBannerView mFirstBannerView;
    /***
     * 正在展示的第二条ad
     */
    private DianJinMiniBannerView mSecondBannerView;
    /***
     * 横幅广告列表
     */
    private List<AppRecommend> mBannerList = null;
    /***
     * 当前banner的索引
     */
    private int mCurrentIndex;
    /***
     * 当前显示状态
     */
    private boolean mIsFirstViewShow;
    /***
     * 当前控件背景色
     */
    private int mBackgroundColor;
    /***
     * 小banner默认icon
     */
    private static Drawable mDefaultIcon;
    /**
     * Threshold used by replayAdList against mCurrentIndex * mDuration; a pass longer than this
     * triggers a new fetch instead of a replay.
     */
    private final int MIN_LIMIT_TIME = 60000;

    @Override
    protected void onResize() {
        // The rows are null until init runs, which happens only after the super constructor
        // returns.
        if(mFirstBannerView != null){
            mFirstBannerView.resize();
        }
        if(mSecondBannerView != null){
            mSecondBannerView.resize();
        }
    }

    @Override
    public void showNext() {
        // With no list yet, or one emptied by filtering, the call fetches instead of advancing,
        // and rotation restarts from onSuccess.
        if (mBannerList == null || mBannerList.isEmpty()) {
            requestData();
        }else{
            if(!isTheLastAd()){
                playNext();
            }else{
                replayAdList();
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        mViewSwitcher.setBackgroundColor(mBackgroundColor);
    }

    public void setTextColor(int color) {
        mFirstBannerView.getTextView().setTextColor(color);
        mSecondBannerView.getTextView().setTextColor(color);
    }

    public DianJinMiniBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundColor = ThemeColors.Palette.grayMidColor;
        init(context);
    }

    public DianJinMiniBanner(Context context) {
        super(context);
        mBackgroundColor = ThemeColors.Palette.grayMidColor;
        init(context);
    }

    private boolean isTheLastAd() {
        // True when the shown entry is the last one, for example index 4 of a 5-entry list.
        if(mCurrentIndex == mBannerList.size() -1){
            return true;
        }
        return false;
    }

    private void replayAdList(){
        // This is the time spent on the pass just ended. With mDuration 8000 and 10 entries, index
        // 9 gives 72000, which is above 60000, so a fresh list is fetched. With 5 entries, index 4
        // gives 32000 and the list restarts at entry 0.
        long playTime = mCurrentIndex * mDuration;
        if(playTime > MIN_LIMIT_TIME){
            requestData();
            // The index is reset here as well as in onSuccess. If the fetch fails, it stays 0
            // while the banner remains stopped by requestData.
            mCurrentIndex = 0;
        }else{
            mCurrentIndex = 0;
            DianJinMiniBannerView bannerView = getNextBannerView();
            bindData(bannerView, mBannerList.get(mCurrentIndex));
            mViewSwitcher.showNext();
            mIsFirstViewShow = !mIsFirstViewShow;
        }
    }

    private void playNext() {
        mCurrentIndex = mCurrentIndex + 1;
        DianJinMiniBannerView bannerView = getNextBannerView();
        bindData(bannerView, mBannerList.get(mCurrentIndex));
        mViewSwitcher.showNext();

        // Flipped after the switch so the next getNextBannerView call returns the row now hidden.
        mIsFirstViewShow = !mIsFirstViewShow;
    }

    private void init(Context context) {
        // mDefaultIcon is static, so every new banner reloads it from the current theme, and all
        // instances share the last one loaded.
        mDefaultIcon = DrawableLoader.loadDrawable(context, ServiceLocator.getSdkCore().getTheme(), "mini_default_icon.png");
        mFirstBannerView = new DianJinMiniBannerView(context);
        mSecondBannerView = new DianJinMiniBannerView(context);
        mViewSwitcher.addView(mFirstBannerView);
        mViewSwitcher.addView(mSecondBannerView);
        mViewSwitcher.setInAnimation(Animations.slideInRight());
        mViewSwitcher.setOutAnimation(Animations.slideOutLeft());
        mIsFirstViewShow = true;

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the url from whichever row the switcher shows; bindData stored it there.
                final DianJinMiniBannerView view = (DianJinMiniBannerView) mViewSwitcher.getCurrentView();
                startDetailActivity(view.mDetailUrl);
            }
        });
    }

    private void bindData(DianJinMiniBannerView bannerView, AppRecommend recommend) {
        bannerView.getTextView().setText(recommend.description);
        // The default icon is set first so a reused row does not keep the previous entry's icon
        // while the new one loads.
        bannerView.getIconView().setImageDrawable(mDefaultIcon);
        bannerView.mDetailUrl = recommend.detailUrl;
        ImageLoader.getInstance().display(recommend.icon, bannerView.getIconView());
    }

    private void startDetailActivity(String url) {
        // A null or empty url opens nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(getContext(), DianjinWebAcitivity.class);
            intent.putExtra("url", url);
            getContext().startActivity(intent);
        }
    }

    /***
     * 返回当前未显示、将要切换显示的banner
     */
    private DianJinMiniBannerView getNextBannerView() {
        return mIsFirstViewShow ? mSecondBannerView : mFirstBannerView;
    }

    private void removeInstalledAd(List<AppRecommend> bannerList) {
        List<AppRecommend> installed = new ArrayList<AppRecommend>();
        // Matches are gathered first and removed afterwards, because removing inside a for-each
        // loop over the list throws ConcurrentModificationException. The caller's list itself is
        // changed.
        for (AppRecommend recommend : bannerList) {
            if (InstalledAppManager.getInstance().isInstalled(getContext(), recommend.appKey)) {
                installed.add(recommend);
            }
        }
        bannerList.removeAll(installed);
    }

    private void requestData() {
        // Rotation is stopped before the fetch. On failure nothing restarts it, and mBannerList
        // keeps its previous value.
        stopBanner();
        ServiceLocator.getAdService().loadRecommends(getContext(), new ResultCallback<List<AppRecommend>>() {

            @Override
            public void onFailure(ResultCode errorCode) {

            }

            @Override
            public void onSuccess(List<AppRecommend> result) {
                if (result != null && !result.isEmpty()) {
                    removeInstalledAd(result);
                    // Assigned even when filtering emptied the list, so the next showNext fetches
                    // again.
                    mBannerList = result;

                    if (!mBannerList.isEmpty()) {
                        mCurrentIndex = 0;
                        // The first entry goes into the row already on screen, so it appears
                        // without a switch.
                        bindData((DianJinMiniBannerView) mViewSwitcher.getCurrentView(), mBannerList.get(mCurrentIndex));
                        mViewSwitcher.setBackgroundColor(mBackgroundColor);
                        // 开始启动banner滚动: the first ad stays for one interval
                        setVisibility(VISIBLE);
                        resumeBannerDelay();
                    }
                }
            }
        });
    }
}

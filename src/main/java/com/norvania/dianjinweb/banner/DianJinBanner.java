/*
 * Shows ads fetched from the ad service, alternating two DianJinBannerView pages in the switcher.
 * On each tick showNext fetches a list if none is held; requestData pauses the ticks until data
 * arrives. With a list, the next ad is bound to the hidden page, and the switch happens only once
 * that page's image loads. After the last ad the list replays from the start, unless a round took
 * longer than a minute, in which case a fresh list is fetched. A click opens the shown ad's detail
 * URL in a web activity; a page's close button stops the banner.
 */
package com.norvania.dianjinweb.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;

import com.norvania.dianjinweb.core.AdBanner;
import com.norvania.dianjinweb.core.Animations;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.InstalledAppManager;
import com.norvania.dianjinweb.core.ResultCode;
import com.norvania.dianjinweb.core.ResultCallback;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import java.util.ArrayList;
import java.util.List;

public class DianJinBanner extends BaseBanner {

	public enum AnimationType {
		ANIMATION_PUSHLEFT, ANIMATION_PUSHUP, ANIMATION_FADE, ANIMATION_HYPERSPACE;
	}

	private DianJinBannerView mFirstBannerView;

	private DianJinBannerView mSecondBannerView;

	private ArrayList<AdBanner> mBannerList = null;

	private int mCurrentIndex;

	private boolean mIsFirstViewShow;
	
	private String TAG = "dianjinBanner";
	
	/**
	 * One minute in milliseconds, compared against the estimated length of a round in
	 * replayAdList.
	 */
	private final int MIN_LIMIT_TIME = 1000 * 60; 
	public DianJinBanner(Context context) {
		this(context, null);
	}

	public DianJinBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the URL of the page on screen, which bindData set when that page was
				// filled.
				startDetailActivity(((DianJinBannerView) mViewSwitcher.getCurrentView()).mDetailUrl);
			}
		});
		mIsFirstViewShow = true;
		mFirstBannerView = new DianJinBannerView(getContext());
		mSecondBannerView = new DianJinBannerView(getContext());
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopBanner();
			}
		};
		mFirstBannerView.setCloseListener(listener);
		mSecondBannerView.setCloseListener(listener);
		mViewSwitcher.addView(mFirstBannerView);
		mViewSwitcher.addView(mSecondBannerView);
		setAnimationType(AnimationType.ANIMATION_PUSHLEFT);
	}

	private void startDetailActivity(String url) {
		if (TextUtils.isEmpty(url))
			return;
		Intent intent = new Intent(getContext(), DianjinWebAcitivity.class);
		intent.putExtra("url", url);
		getContext().startActivity(intent);
	}

	/**
	 * The URL is set at once, but the pages switch only if the image loads; after a failed load
	 * the old page stays on screen while mCurrentIndex has already moved on.
	 */
	private void bindData(final DianJinBannerView bannerView, AdBanner adBanner) {

		bannerView.mDetailUrl = adBanner.detailUrl;
		
		bannerView.setImage(adBanner.banner, new ImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					bannerView.mADImageView.setImageBitmap(bitmap);
					mViewSwitcher.showNext();
					mIsFirstViewShow = !mIsFirstViewShow;
				}
			}
		});

	}

	@Override
	public void showNext() {
		// No list yet, or an empty one, means data is fetched instead of advancing.
		if (mBannerList == null || mBannerList.isEmpty()) {
			requestData();
		} else {
			if(!isTheLastAd()){
				playNext();
			}else{
				replayAdList();
			}
		}
	}
	
	private boolean isTheLastAd() {
		if(mCurrentIndex == mBannerList.size() - 1){
			return true;
		}
		return false;
	}

	// after a full round longer than the limit, fetch a fresh list instead of replaying
	private void replayAdList() {
		// Here mCurrentIndex is size - 1; with 12 ads at 5000 ms, 11 * 5000 = 55000 does not
		// exceed 60000 and the list replays, while 14 ads give 65000 and a new list is fetched.
		long limitTime = mCurrentIndex * mDuration;
		if(limitTime > MIN_LIMIT_TIME){
			requestData();
			mCurrentIndex = 0;
		}else{
			mCurrentIndex = 0;
			bindData(getNextBannerView(), mBannerList.get(mCurrentIndex));
		}
	}

	private void playNext() {
		mCurrentIndex++;
		bindData(getNextBannerView(), mBannerList.get(mCurrentIndex));
	}

	private DianJinBannerView getNextBannerView() {
		return (DianJinBannerView) mViewSwitcher.getNextView();
	}

	/**
	 * Drops ads whose appKey is already installed and starts loading the image of each remaining
	 * ad without a callback.
	 */
	private void removeInstalledAd(List<AdBanner> banners) {
		ArrayList<AdBanner> installed = new ArrayList<AdBanner>();
		for (AdBanner adBanner : banners) {
			if (InstalledAppManager.getInstance().isInstalled(getContext(),
					adBanner.appKey)) {
				installed.add(adBanner);

			}else{
				ImageLoader.getInstance().load(adBanner.banner, true, null);
			}
		}
		// Removal happens after the loop, because removing inside the for-each would break the
		// iteration.
		banners.removeAll(installed);
		
	}

	private void requestData() {
		// Ticks stay paused until a non-empty list arrives; on failure, or when every ad was
		// installed, they resume only through a later resumeBanner call.
		pauseBanner();
		ServiceLocator.getAdService().loadBanners(getContext(),
				new ResultCallback<List<AdBanner>>() {
					@Override
					public void onSuccess(List<AdBanner> banners) {
						if (banners != null && !banners.isEmpty()) {
							removeInstalledAd(banners);
							mBannerList = (ArrayList<AdBanner>) banners;

							if (!mBannerList.isEmpty()) {
								// playNext moves on before it binds: the first turn shows index 0
								mCurrentIndex = -1;
								// Sends an immediate tick, so showNext reaches playNext and shows
								// the first ad without waiting a full interval.
								resumeBanner();
							}
						}
					}

					@Override
					public void onFailure(ResultCode resultCode) {
					}
				});
	}

	/**
	 * Pairs an in and an out animation for the switcher; the hyperspace pair takes the first
	 * page's size at the time of the call.
	 */
	public void setAnimationType(AnimationType type) {
		AnimationSet inAnimation = null;
		AnimationSet outAnimation = null;
		switch (type) {
		case ANIMATION_PUSHLEFT:
			inAnimation = Animations.slideInRight();
			outAnimation = Animations.slideOutLeft();
			break;
		case ANIMATION_PUSHUP:
			inAnimation = Animations.slideInUp();
			outAnimation = Animations.slideOutUp();
			break;
		case ANIMATION_FADE:
			inAnimation = Animations.fadeIn(getContext());
			outAnimation = Animations.fadeOut(getContext());
			break;
		case ANIMATION_HYPERSPACE:
			inAnimation = Animations.rotateIn(
					mFirstBannerView.getBannerWidth(),
					mFirstBannerView.getBannerHeight());
			outAnimation = Animations.rotateOut(
					mFirstBannerView.getBannerWidth(),
					mFirstBannerView.getBannerHeight());
			break;

		default:
			break;
		}
		// Leaves the current animations in place when no pair was built.
		if (inAnimation == null || outAnimation == null)
			return;

		mViewSwitcher.setInAnimation(inAnimation);
		mViewSwitcher.setOutAnimation(outAnimation);
	}

	@Override
	protected void onResize() {
		if(mFirstBannerView != null){
			mFirstBannerView.resize();
		}
		if(mSecondBannerView != null){
			mSecondBannerView.resize();
		}
	}

}

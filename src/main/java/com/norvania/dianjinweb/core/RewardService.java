/*
 * Passes reward-ad requests to ApiClient; synchronized, so only one caller enters fetchRewardAd at
 * a time.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class RewardService extends BaseService {

    private String tag = "MoreRewardProvider";

    public synchronized void loadRewardAd(Context context, final ResultCallback<RewardAd> callback) {
        ApiClient.fetchRewardAd(context, callback);
    }
}

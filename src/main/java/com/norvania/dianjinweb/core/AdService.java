/*
 * Forwards banner and recommendation requests to ApiClient, which delivers the parsed lists
 * through the given callback; the package-private constructor lets ServiceLocator, in the same
 * package, create the instance.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.List;

public class AdService extends BaseService{

    AdService(){}

    public void loadBanners(Context context, ResultCallback<List<AdBanner>> callback){
        ApiClient.fetchBanners(context, callback);
    }

    public void loadRecommends(Context context, ResultCallback<List<AppRecommend>> callback){
        ApiClient.fetchRecommends(context, callback);
    }
}

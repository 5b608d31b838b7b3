/*
 * Replies at once with the stored balance as a string. It then registers a new AppStateListener
 * with the download controller each time it runs, whether or not a callback was given.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class GetBalanceAction extends ActionHandler<BaseModel> {
    @Override
    protected void handle(final Context context, final ActionRequest request, final ResultCallback callback, BaseModel data) {
        if(callback!=null){
            callback.onResult(request, String.valueOf(BalanceStore.getInstance().getBalance(context)));
        }

        DownloadController.getInstance().addAppStateListener(new DownloadController.AppStateListener() {

        });
    }
}

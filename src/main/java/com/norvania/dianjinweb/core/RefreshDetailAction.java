/*
 * Handles REFRESH_DETAIL by immediately replying with an empty string, ignoring any parsed data.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class RefreshDetailAction extends ActionHandler<BaseModel> {
    @Override
    protected void handle(Context context, ActionRequest request, ResultCallback callback, BaseModel data) {
        if(callback!=null){
            callback.onResult(request,"");
        }
    }
}

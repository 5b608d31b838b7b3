/*
 * Opens the download manager screen as a new activity. It sends nothing to the callback and does
 * nothing when context is null.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.Intent;

import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;

public class DownloadManagerAction extends ActionHandler<BaseModel> {
    @Override
    protected void handle(Context context, ActionRequest request, ResultCallback callback, BaseModel data) {
        if(context!=null){
            context.startActivity(new Intent(context, DianJinDownloadManager.class));
        }
    }
}

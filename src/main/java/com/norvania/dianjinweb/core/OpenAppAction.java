/*
 * Launches the installed app named by identify. Launch failures are printed, and the callback is
 * never called.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class OpenAppAction extends ActionHandler<AppIdParam> {
    @Override
    protected void handle(Context context, ActionRequest request, ResultCallback callback, AppIdParam data) {
        try {
            AppUtils.launchApp(context, data.identify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

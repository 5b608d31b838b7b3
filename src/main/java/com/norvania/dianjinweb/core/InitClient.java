/*
 * Reports initialization success through the normal request pipeline. SucceedTask sends nothing
 * and only marks the state SUCCEED in prepare, so onSuccess receives null once initAll and
 * obtainSession have completed.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

/**
 * 初始化客户端
 */
public class InitClient {

    public static class SucceedTask extends RequestTask {

        @Override
        protected <T> void prepare(RequestState<T> state) {
            state.result = ResultCode.SUCCEED;
        }

    }

    /**
     * 通知初始化成功
     *
     * @param context  程序上下文
     */
    public static void notifySucceed(Context context, ResultCallback<Object> callback) {
        RequestState<Object> state = new RequestState<Object>();
        state.context = context;
        state.callback = callback;
        state.type = 0;
        new SucceedTask().enqueue(null, new Object[]{state});
    }

}

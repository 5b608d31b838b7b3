/*
 * Runs one request on AsyncTaskQueue's worker. doWork calls processRequest up to three times, as
 * long as an attempt sets retry, and onResult then turns the final state into onSuccess or
 * onFailure. Each attempt runs initAll, obtains a session code, and then calls the subclass's
 * prepare and sendRequest in that order.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.HashMap;

/**
 * 请求任务, 执行请求并把结果交给{@link ResultCallback}.
 * <p>
 * <p>
 * doWork方法执行processRequest, 如{@link RequestState#retry}被标识则重试, 最多执行3次.
 * <p>
 * <p>
 * 需定义子类继承RequestTask, 并实现prepare或sendRequest.
 */
public abstract class RequestTask extends AsyncTaskQueue {

    private static final int MAX_RETRY = 3;

    @Override
    public Object doWork(Object... args) {
        RequestState state = (RequestState) args[0];
        for (int i = 0; i < MAX_RETRY; i++) {
            // Cleared before each attempt so that only the latest attempt decides; result and data
            // are not cleared and carry over between attempts.
            state.retry = false;
            processRequest(state);
            if (!state.retry) {
                break;
            }
        }
        return state;
    }

    /**
     * 真正执行逻辑处理的方法, 由于处理网络请求, 因此, 通常异常捕获在此方法完成
     */
    private <T> void processRequest(RequestState<T> state) {
        Context context = state.context;
        int requestId = state.requestId;
        HashMap<String, Object> params = state.params;
        ResultCallback<T> callback = state.callback;
        try {
            ServiceLocator.getInitService().initAll(context);
            // 取得鉴权码
            String authCode = ServiceLocator.getSessionManager().obtainSession(context);
            // 准备
            prepare(state);
            // 发送请求
            sendRequest(context, authCode, state, params, requestId, callback);
        } catch (NetworkDisconnectException e) {
            state.result = ResultCode.NET_DISCONNECT;
            state.retry = true;
        } catch (SessionManager.SessionException e) {
            int errorCode = e.getErrorCode();
            ResultCode result = ResultCode.getInstance(errorCode);
            state.result = result;
        } catch (Exception e) {
            e.printStackTrace();
            state.result = ResultCode.UNKNOWN;
        }
    }

    protected <T> void prepare(RequestState<T> state) {
    }

    protected <T> void sendRequest(Context context, String authCode,
                                   RequestState<T> state, HashMap<String, Object> params,
                                   int requestId, ResultCallback<T> callback) {
    }

    @Override
    public void onResult(Object result, String thisTag) {
        RequestState state = (RequestState) result;
        ResultCallback callback = state.callback;
        if (callback != null) {
            // Only SUCCEED counts as success, and onSuccess may receive null data when the
            // response had no body.
            if (state.result == ResultCode.SUCCEED) {
                callback.onSuccess(state.data);
            } else {
                callback.onFailure(state.result);
            }
        }
    }

}

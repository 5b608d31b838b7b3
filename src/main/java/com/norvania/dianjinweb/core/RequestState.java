/*
 * A mutable record that one request carries from dispatch through every retry to onResult. result
 * starts as UNKNOWN, and data stays null unless decoding succeeds.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.HashMap;

/**
 * 请求状态, 用于记录请求的参数及状态
 *
 * @param <T> 请求的返回结果类型
 */
public class RequestState<T> {
    Context context;
    int requestId;
    ResultCallback<T> callback;
    HashMap<String, Object> params;

    /**
     * 是否需要重新尝试
     */
    boolean retry;
    byte type;
    /**
     * 请求最终结果
     */
    ResultCode result = ResultCode.UNKNOWN;
    /**
     * 该请求的返回数据, 请求成功时赋值
     */
    T data;
    Object[] args;


}

package com.norvania.dianjinweb.core;

/**
 * 代表异步请求的响应结果的回调接口
 *
 * @param <T> 响应结果的载体对象类型, 具体类型 T
 */
public interface ResultCallback<T> {

    /**
     * 当异步请求成功返回，此回调函数被执行
     *
     * @param data 响应结果
     */
    void onSuccess(T data);

    /**
     * 当异步请求异常返回，此回调函数被执行
     *
     * @param result 结果码
     */
    void onFailure(ResultCode result);

}

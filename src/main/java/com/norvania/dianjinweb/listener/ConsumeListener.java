/*
 * Callback for a consume request: success without data, or an error.
 */
package com.norvania.dianjinweb.listener;

/**
 * 消费监听接口
 * 
 */
public interface ConsumeListener {

	void onSuccess();

	void onError(int errorCode, String message);
}

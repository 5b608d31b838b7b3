/*
 * Callback for app activation: an experience value on success, or an error.
 */
package com.norvania.dianjinweb.listener;

/**
 * 应用激活监听接口
 * 
 */
public interface AppActiveListener {

	void onSuccess(long experience);

	void onError(int errorCode, String message);
}

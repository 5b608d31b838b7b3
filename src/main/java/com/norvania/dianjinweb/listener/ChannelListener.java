/*
 * Callback for a channel query: whether it is an H5 channel, or an error.
 */
package com.norvania.dianjinweb.listener;

/**
 * 渠道监听接口
 * 
 */
public interface ChannelListener {

	void onSuccess(boolean isH5Channel);

	void onError(int errorCode, String message);
}

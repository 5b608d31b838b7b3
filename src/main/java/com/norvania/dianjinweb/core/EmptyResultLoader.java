/*
 * Answers each action request with an empty string result, ignoring the model, when a callback is
 * present.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

/**
 * 对nil数据的处理，直接发出空数据的返回结果
 */
public class EmptyResultLoader extends ActionHandler<BaseModel> {

	@Override
	protected void handle(Context context, ActionRequest request, ResultCallback callback, BaseModel model) {
		if (callback != null) {
			callback.onResult(request, "");
		}
	}
}

/*
 * Base class for all action handlers. dispatch deserializes the request's JSON data string into
 * the handler's type parameter T, then passes it with the callback to the subclass's handle.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.text.TextUtils;

public abstract class ActionHandler<T> {
    protected abstract void handle(Context context, ActionRequest request, ResultCallback callback, T data);

    /**
     * A null request is ignored entirely, so handle never receives one. The parsed data can still
     * be null when the data string is empty or fails to parse.
     */
    public void dispatch(Context context, ActionRequest request, ResultCallback callback) {
        if(request!=null){
            T data = parseParam(request);
            handle(context,request,callback,data);
        }
    }

    @SuppressWarnings("unchecked")
    private T parseParam(ActionRequest r) {
        Object obj = null;
        if (!TextUtils.isEmpty(r.data)) {
            try {
                obj = JsonParser.fromJson(r.data, JsonParser.TypeResolver.resolve(getClass()));
            } catch (Exception e) {

            }
        }
        return (T) obj;
    }

    public interface ResultCallback {
        void onResult(ActionRequest request, String result);
    }
}

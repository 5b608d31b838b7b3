/*
 * Request model: act selects an Action, data holds the handler's JSON, and callback is a plain
 * string.
 */
package com.norvania.dianjinweb.core;

public class ActionRequest extends BaseModel {
    @JsonField(value = "act")
    public int act;

    @JsonField(value = "data")
    public String data;

    @JsonField(value = "callback")
    public String callback;
}

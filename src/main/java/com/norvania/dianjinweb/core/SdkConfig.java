/*
 * Server config for the SDK, decoded from JSON; style holds nested style JSON that ConfigCallback
 * decodes into a ThemeStyle.
 */
package com.norvania.dianjinweb.core;

public class SdkConfig extends BaseModel {
    @JsonField(name = "show_channel")
    public Boolean showChannel = false;

    @JsonField(name = "request_time")
    public int requestTime = 60;

    @JsonField(name = "dev_is_reward")
    public String devIsReward = "2";

    @JsonField(name = "style")
    public String style;

    @JsonField(name = "installed_callback")
    public String installedCallback;
}

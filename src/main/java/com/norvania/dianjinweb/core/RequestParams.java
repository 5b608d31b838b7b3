/*
 * Device and app values sent with API requests, keyed by the JsonField names; SdkCore.getParams
 * fills it once and caches it.
 */
package com.norvania.dianjinweb.core;

public class RequestParams {

    @JsonField(name = "secret_id")
    public int secretId;

    @JsonField(name = "secret_key")
    public String secretKey;

    @JsonField(name = "channel_id")
    public int channelId;

    @JsonField(name = "identifier")
    public String identifier;

    @JsonField(name = "dianjin_channel")
    public String channel;

    @JsonField(name = "version")
    public String version;

    @JsonField(name = "model")
    public String model;

    /**
     * Filled from NetworkUtil.getNetworkType.
     */
    @JsonField(name = "network")
    public int network;

    @JsonField(name = "imei")
    public String imei;

    @JsonField(name = "language")
    public String language;

    @JsonField(name = "country")
    public String country;

    @JsonField(name = "mac")
    public String mac;

    @JsonField(name = "package")
    public String packageName;

    /**
     * SdkCore.getParams always sets this to 4.
     */
    @JsonField(name = "os")
    public int os;

    @JsonField(name = "web_version")
    public int webVersion;
}

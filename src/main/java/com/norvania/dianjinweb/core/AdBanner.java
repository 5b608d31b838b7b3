/*
 * One banner entry decoded from JSON, its fields bound by the JsonField names.
 */
package com.norvania.dianjinweb.core;

public class AdBanner extends BaseModel{
    @JsonField(name = "banner")
    public String banner;

    @JsonField(name = "detail_url")
    public String detailUrl;

    @JsonField(name = "app_key")
    public String appKey;
}

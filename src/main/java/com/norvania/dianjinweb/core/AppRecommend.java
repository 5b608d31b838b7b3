/*
 * One recommended app decoded from JSON: icon, detail link, description text and app key, each
 * bound by its JsonField name.
 */
package com.norvania.dianjinweb.core;

public class AppRecommend  extends BaseModel{
    @JsonField(name = "icon")
    public String icon;

    @JsonField(name = "detail_url")
    public String detailUrl;

    @JsonField(name = "description")
    public String description;

    @JsonField(name = "app_key")
    public String appKey;
}

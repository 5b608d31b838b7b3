/*
 * Per-app input for status lookups: id is echoed back in the reply, and identify, version_code and
 * is_open feed getAppStatus.
 */
package com.norvania.dianjinweb.core;

public class AppStatusParam extends BaseModel {

    @JsonField(value = "id")
    public int appId;

    @JsonField(value = "identify")
    public String identify;

    @JsonField(value = "version_code")
    public String versionCode;

    @JsonField(value = "is_open")
    public int isOpen;
}

package com.norvania.dianjinweb.core;

public class AppInfo extends BaseModel {
    @JsonField(value = "id")
    public int appId;

    @JsonField(value = "identify")
    public String identify;

    @JsonField(value = "name")
    public String name;

    @JsonField(value = "icon")
    public String iconUrl;

    @JsonField(value = "download_url")
    public String downloadUrl;

    @JsonField(value = "version_code")
    public String versionCode;

    @JsonField(value = "description")
    public String description;

    @JsonField(value = "adv_award")
    public int advAward;

    @JsonField(value = "is_open")
    public int isOpen;

    @JsonField(value = "upgrade")
    public int upgrade;

    @JsonField(value = "size")
    public Long appSize;

    public static AppDownloadInfo toDownloadInfo(AppInfo info) {
        AppDownloadInfo di = new AppDownloadInfo();
        di.appId = info.appId;
        di.packageName = info.identify;
        di.downloadUrl = info.downloadUrl;
        di.iconUrl = info.iconUrl;
        di.name = info.name;
        // appSize is a boxed Long, so a missing size arrives as null and is stored as 0 here
        // rather than failing on unboxing.
        di.appSize = info.appSize == null ? 0 : info.appSize;
        // Upgrades earn no award: upgrade 1 with advAward 50 gives awardCount 0, while any other
        // upgrade value keeps 50.
        di.awardCount = (info.upgrade == 1) ? 0 : info.advAward;
        di.detail = info.description;
        di.serverAppVersion = info.versionCode;
        di.isOpen = info.isOpen;
        return di;
    }
}

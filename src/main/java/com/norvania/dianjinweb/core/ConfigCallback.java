package com.norvania.dianjinweb.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.zip.ZipException;

class ConfigCallback implements ResultCallback<SdkConfig> {
    final SdkCore sdkCore;
    private final Context context;

    ConfigCallback(SdkCore sdkCore, Context context) {
        this.sdkCore = sdkCore;

        this.context = context;
    }

    @Override
    public void onSuccess(SdkConfig resp) {
        if (resp != null) {
            sdkCore.config = resp;
            if (!TextUtils.isEmpty(sdkCore.config.installedCallback)) {// 保存installed_callback
                sdkCore.saveInstalledCallback(context);
            }

            if (!TextUtils.isEmpty(sdkCore.config.style)) {
                Type type = new ThemeTypeToken(this).getType();
                ThemeStyle theme = null;
                try {
                    theme = (ThemeStyle) JsonParser.fromJson(sdkCore.config.style, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (theme != null) {
                    sdkCore.theme = theme.styleId;
                    try {
                        com.norvania.dianjinweb.core.ThemeColors.Palette.selectedPrimaryColor = AppUtils.parseColor(theme.backButtonPress);
                        com.norvania.dianjinweb.core.ThemeColors.Palette.selectedLightColor = AppUtils.parseColor(theme.downloadButtonPress);
                        com.norvania.dianjinweb.core.ThemeColors.Palette.selectedAccentColor = AppUtils.parseColor(theme.titleBackground);
                    } catch (Exception e) {
                        sdkCore.resetThemeColors();
                    }

                    String apkDir = com.norvania.dianjinweb.core.StorageUtils.getDefaultApkDir(sdkCore.context);
                    if (!com.norvania.dianjinweb.core.StorageUtils.fileExists(apkDir + sdkCore.theme)) {
                        if (com.norvania.dianjinweb.core.StorageUtils.fileExists(apkDir + sdkCore.theme + ".zip")) {
                            try {
                                com.norvania.dianjinweb.core.StorageUtils.unzip(apkDir + sdkCore.theme + ".zip", apkDir + sdkCore.theme);
                            } catch (ZipException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sdkCore.resetThemeColors();
                            DownloadController.getInstance()
                                    .downloadApp(sdkCore.context, theme.themeUrl, sdkCore.theme + ".zip");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(ResultCode resultCode) {
    }
}

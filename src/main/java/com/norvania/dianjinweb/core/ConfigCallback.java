/*
 * Handles the channel-config response requested by SdkCore.configure. It stores the config on
 * SdkCore, saves the installed callback, then decodes the nested style JSON into a ThemeStyle. A
 * decoded theme sets SdkCore.theme and the three selected palette colors, and falls back to the
 * default colors if a color fails to parse. The theme's files live under the default APK
 * directory, named by style id: an existing zip is unpacked, otherwise the default colors are
 * restored and the zip is downloaded. Failures, and errors while decoding or unzipping, are
 * ignored.
 */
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
            // The config is replaced before saveInstalledCallback runs, because that method reads
            // config.installedCallback.
            sdkCore.config = resp;
            if (!TextUtils.isEmpty(sdkCore.config.installedCallback)) {// 保存installed_callback
                sdkCore.saveInstalledCallback(context);
            }

            if (!TextUtils.isEmpty(sdkCore.config.style)) {
                // ThemeTypeToken supplies the generic Type that JsonParser needs to build a
                // ThemeStyle.
                Type type = new ThemeTypeToken(this).getType();
                ThemeStyle theme = null;
                try {
                    // Malformed style JSON leaves theme null, so all theme steps below are
                    // skipped.
                    theme = JsonParser.fromJson(sdkCore.config.style, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (theme != null) {
                    sdkCore.theme = theme.styleId;
                    try {
                        ThemeColors.Palette.selectedPrimaryColor = AppUtils.parseColor(theme.backButtonPress);
                        ThemeColors.Palette.selectedLightColor = AppUtils.parseColor(theme.downloadButtonPress);
                        ThemeColors.Palette.selectedAccentColor = AppUtils.parseColor(theme.titleBackground);
                    } catch (Exception e) {
                        sdkCore.resetThemeColors();
                    }

                    String apkDir = StorageUtils.getDefaultApkDir(sdkCore.context);
                    // Example: with style id 3, the folder apkDir + "3" is checked first, then
                    // apkDir + "3.zip".
                    if (!StorageUtils.fileExists(apkDir + sdkCore.theme)) {
                        if (StorageUtils.fileExists(apkDir + sdkCore.theme + ".zip")) {
                            try {
                                StorageUtils.unzip(apkDir + sdkCore.theme + ".zip", apkDir + sdkCore.theme);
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

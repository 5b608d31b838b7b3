/*
 * Central SDK state. configure stores the app id, key, channel and channel id in memory and in the
 * "provider_center" preferences. It then sets the download path, reports init and requests the
 * channel config, whose ConfigCallback writes the config and theme back here. The getters for id,
 * key and channel id fall back to those preferences when the in-memory value is unset. getParams
 * builds the request parameters once and caches them. Session values come from setSession, while
 * the public key, DES key and theme load lazily from PrefsUtil storage.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.norvania.dianjinweb.listener.ChannelListener;

import java.util.Locale;

public class SdkCore extends BaseService {
    /**
     * Set by configure; getTheme and ConfigCallback read it.
     */
    Context context;
    private int appId;
    private String channel;
    private String identifier;
    private String publicKey;
    private String desKey;
    private String webUrl;
    private String webRequestParams;
    private String sessionId;
    private int channelId;
    /**
     * -1 means not loaded yet, and getTheme then reads it from preferences; ConfigCallback
     * overwrites it with the style id.
     */
    int theme;
    /**
     * Null until the channel config arrives; getInstalledCallback checks it to choose between
     * memory and preferences.
     */
    SdkConfig config;
    /**
     * Cached on the first getParams call; later changes to id, key or channel do not reach it.
     */
    private RequestParams params;
    private String appKey;
    private final String idKey = "id";
    private final String keyKey = "key";
    private final String channelKey = "channel";
    private final String channelIdKey = "channel_id";
    private final String installedCallbackKey = "refresh_ad_state";
    private final String prefsName = "provider_center";
    private final String prefsTag = "ProviderCenter";

    SdkCore() {
    }

    /**
     * 初始化
     *
     * @param context   Context
     * @param appId     应用ID
     * @param appKey    应用KEY
     * @param channelId 渠道id
     */
    public void init(Context context, int appId, String appKey, int channelId) {
        // channel and identifier stay null on this path.
        configure(context, appId, appKey, null, null, channelId);

    }

    public String getInstalledCallback(Context context) {
        // Example: with no config yet and nothing saved, the saved value is "", so "finish" is
        // returned; once config exists, its value is returned unchanged.
        String installedCallback = "finish";
        if (config == null) {
            installedCallback = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(installedCallbackKey, "");
            installedCallback = TextUtils.isEmpty(installedCallback) ? "finish" : installedCallback;
        } else {
            installedCallback = this.config.installedCallback;
        }

        return installedCallback;
    }

    /**
     * 查询渠道状态
     */
    public void requestChannel(Context context, final ChannelListener listener) {
        ApiClient.fetchChannelVisibility(context, new ResultCallback<ChannelVisibility>() {
            @Override
            public void onSuccess(ChannelVisibility resp) {
                // A null response calls neither listener method.
                if (resp != null) {
                    listener.onSuccess(resp.showChannel);
                }
            }

            @Override
            public void onFailure(ResultCode resultCode) {
                // Failures pass on the code and message from ResultCode.
                listener.onError(resultCode.code, resultCode.message);
            }
        });
    }

    public void configure(Context context, int appId, String appKey, String channel, String identifier, int channelId) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
        this.identifier = identifier;
        this.channelId = channelId;

        // Makes getTheme reload from preferences until ConfigCallback sets a style id.
        theme = -1;
        // Save configs first.
        saveConfig(context, appId, appKey, channel, identifier);

        // The download path is set before the channel config request, whose callback may start a
        // theme download.
        DownloadController.getInstance().setDownloadPath(this.context);

        // The result of the init report is ignored.
        InitClient.notifySucceed(context, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onFailure(ResultCode resultCode) {

            }
        });

        // The response lands in ConfigCallback, which sets config and theme on this instance.
        ApiClient.getChannelInfo(context, channelId, new ConfigCallback(this, context));
    }


    /**
     * Restores the selected palette colors to the built-in ones; used when theme colors fail to
     * parse or the theme files are not present yet.
     */
    final void resetThemeColors() {
        ThemeColors.Palette.selectedPrimaryColor = ThemeColors.Palette.primaryColor;
        ThemeColors.Palette.selectedLightColor = ThemeColors.Palette.lightBlueColor;
        ThemeColors.Palette.selectedAccentColor = ThemeColors.Palette.accentColor;
    }

    public RequestParams getParams(Context context) {
        // Built once; id, key and channel id go through the getters, so saved preferences are used
        // when the fields are unset.
        if (params == null) {
            params = new RequestParams();
            params.secretId = getId(context);
            params.secretKey = getKey(context);
            params.channel = channel;
            params.identifier = identifier;
            params.channelId = getChannelId(context);
            params.webVersion = 13;
            params.imei = DeviceInfo.getDeviceId(context);
            params.mac = DeviceInfo.getMacAddress(context);
            params.packageName = context.getPackageName();
            params.os = 4;
            params.model = Build.MODEL;
            params.version = Build.VERSION.RELEASE;
            params.country = Locale.getDefault().getCountry();
            params.language = Locale.getDefault().getLanguage();
            params.network = NetworkUtil.getNetworkType(context);
        }

        return params;
    }

    public void clearDesKey(Context context) {
        // Only the cached copy is cleared; the next getDesKey call reloads the saved key.
        desKey = null;
    }

    final void saveInstalledCallback(Context context) {
        // commit writes synchronously; config must already be set, as it is when ConfigCallback
        // calls this.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(installedCallbackKey, config.installedCallback).commit();
    }

    public void setSession(Context context, String publicKey, int showOffers, String webUrl, String webRequestParams, String sessionId) {

        // 如果publicKey不为空则用，
        if (!TextUtils.isEmpty(publicKey)) {
            // An empty publicKey keeps the current key.
            this.publicKey = publicKey;
            // 并保存在本地
            PrefsUtil.putString(context, "dianjin_publickey", publicKey);
        }
        // webUrl is always replaced, even with null or empty; webRequestParams and sessionId keep
        // their old values when the new ones are empty.
        this.webUrl = webUrl;
        if (!TextUtils.isEmpty(webRequestParams)) {
            this.webRequestParams = webRequestParams;
        }
        if (!TextUtils.isEmpty(sessionId)) {
            this.sessionId = sessionId;
        }
    }

    /**
     * 读取PublicKey
     */
    public String getPublicKey(Context context) {
        // Falls back to the saved key, then to a built-in default when none was saved.
        if (publicKey == null) {
            publicKey = PrefsUtil.getString(context, "dianjin_publickey",
                    "B60D4628BF8F98B4E85FA949DEDC393DD155F9115B59D4910E37116F4AB426F51E686701BD8B1509453A8485C40962AF05E5EECF11854675210432CA1ABBC305");
        }
        return publicKey;
    }

    public String getDesKey(Context context) {
        // On first use with nothing saved, it generates a key with CryptoUtils and saves it, so
        // later runs reuse the same key.
        if (desKey == null) {
            desKey = PrefsUtil.getString(context, "dianjin_3Deskey", null);
            if (desKey == null) {
                String key = CryptoUtils.generateKey();
                PrefsUtil.putString(context, "dianjin_3Deskey", key);
                desKey = key;
            }
        }

        return desKey;
    }

    private void saveConfig(Context context, int appId, String appKey, String channel, String identifier) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // channelId comes from the field, which configure has already set to the same value.
        settings.edit().putInt(idKey, appId).putString(keyKey, appKey).putString(channelKey, channel).putInt(channelIdKey, channelId).commit();
    }

    public int getId(Context context) {
        // Zero is treated as unset and triggers a read from preferences, which also default to 0.
        if (appId == 0) {
            appId = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(idKey, 0);
        }
        return appId;
    }

    /**
     * 获取商户的key
     */
    public String getKey(Context context) {
        // An empty key is treated as unset and is re-read from preferences, defaulting to "".
        if (TextUtils.isEmpty(appKey)) {
            appKey = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keyKey, "");
        }
        return appKey;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public int getChannelId(Context context) {
        // Zero is treated as unset and is re-read from preferences.
        if (channelId == 0) {
            channelId = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(channelIdKey, 0);
        }
        return channelId;
    }

    public String getWebRequestParams() {
        return webRequestParams;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getTheme() {
        // The theme is saved as a string; a missing value gives 0, and an unparsable one is caught
        // and also gives 0.
        if (theme == -1) {
            try {
                theme = Integer.parseInt(PrefsUtil.getString(context, "dianjin_theme", String.valueOf(0)));
            } catch (Exception e) {
                theme = 0;
            }
        }

        return theme;
    }
}

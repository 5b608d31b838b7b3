/*
 * Collects the fully qualified class names of the web offer-wall activity and the download manager
 * activity in one public array.
 */
package com.norvania.dianjinweb.core;

import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

/**
 * 公开组件配置.
 * 
 */
public class ComponentConfig {
    public static final String[] componentClassNames = { DianjinWebAcitivity.class.getName(),
            DianJinDownloadManager.class.getName() };
}

/*
 * Resolves a themed drawable: theme 0 reads from the assets, and any other theme first tries a
 * file under a folder named after the theme id, then falls back to the asset of the same name.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public class DrawableLoader {
    public static Drawable loadDrawable(Context context, int themeId, String fileName) {
        Drawable drawable = null;
        if (themeId == 0) {
            drawable = DrawableUtils.loadAssetDrawable(context, fileName);
        } else {
            String baseDir = StorageUtils.getDefaultApkDir(context);
            // No separator is added between baseDir and themeId; theme 3 with "bg.png" gives
            // baseDir + "3/bg.png".
            String path = baseDir + themeId + File.separator + fileName;
            drawable = DrawableUtils.loadFileDrawable(context, path);
            if (drawable == null) {
                drawable = DrawableUtils.loadAssetDrawable(context, fileName);
            }
        }
        return drawable;
    }
}

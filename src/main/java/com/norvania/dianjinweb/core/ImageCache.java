/*
 * Stores downloaded image bytes as files in one folder and decodes them back into Bitmaps, naming
 * each file by the MD5 of the URL's bytes. Until setDir is called, put does nothing and get
 * returns null. get also returns null when the file is missing or cannot be decoded.
 */
package com.norvania.dianjinweb.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片的文件缓存, 文件名为URL的md5
 */
public class ImageCache {
    private static ImageCache instance;

    private String dir;

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    void setDir(String dir) {
        this.dir = dir;
        new File(dir).mkdirs();
    }

    public void put(byte[] data, String url) {
        if (dir == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(getPath(url));
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap get(String url) {
        if (dir == null || !new File(getPath(url)).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(getPath(url));
    }

    private String getPath(String url) {
        // Folder and name are joined with no separator, so the folder must end with one, as
        // "/.dianjin/image/" in the tests does.
        return dir + Md5Util.md5(url.getBytes());
    }
}

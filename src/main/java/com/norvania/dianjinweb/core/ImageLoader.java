/*
 * Loads a Bitmap for a URL, from ImageCache when asked to and otherwise through ImageDownloader.
 * The synchronous load does the work, the asynchronous load runs it as a background task, and
 * display hands the result to an ImageView. init must run first to give the cache its folder;
 * before that, every cache lookup misses.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

/**
 * 图片加载: 先读init给定目录中的缓存, 没有时再下载
 */
public class ImageLoader {
    private static ImageLoader instance;

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String url);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * @param dir 外部存储下的图片目录
     */
    public void init(Context context, String dir) {
        // The context is not used. The folder is the external storage path with dir appended, so
        // dir must start with a separator.
        ImageCache.getInstance().setDir(Environment.getExternalStorageDirectory().getPath() + dir);
    }

    /**
     * 同步加载
     *
     * @param cache 是否先读缓存
     */
    public Bitmap load(String url, boolean cache) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = cache ? ImageCache.getInstance().get(url) : null;
        // A disabled cache, a missing file, or a cached file that no longer decodes all fall
        // through to a download.
        if (bitmap == null) {
            bitmap = ImageDownloader.loadBitmap(url, -1, -1);
        }
        return bitmap;
    }

    /**
     * 异步加载, 结果在调用者的线程中回调
     */
    public void load(final String url, final boolean cache, final ImageCallback callback) {
        new AsyncTaskQueue() {
            @Override
            public Object doWork(Object... args) {
                return load(url, cache);
            }

            @Override
            public void onResult(Object result, String key) {
                if (callback != null) {
                    callback.onImageLoaded((Bitmap) result, url);
                }
            }
        }.startNewTask();
    }

    public void display(String url, final ImageView imageView) {
        load(url, true, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String url) {
                // A failed load leaves whatever image the view already showed.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}

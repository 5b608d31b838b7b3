/*
 * Static helpers for installing and launching other apps, formatting byte counts, speeds and
 * durations for display, parsing "#RRGGBB" colours, and checking which activity or app is in
 * front. The install helper runs a file permission step on AsyncTaskQueue's worker before it fires
 * the installer intent. The other methods are synchronous and independent of each other.
 */
package com.norvania.dianjinweb.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class AppUtils {

    /**
     * 比较版本号, 无法解析时返回false
     */
    public static boolean isLessThan(int localVersion, String serverVersion) {
        try {
            // Only whole-number versions can be compared: (3, "5") is true, while (3, "1.2") and a
            // null string return false because parseInt throws.
            return localVersion < Integer.parseInt(serverVersion);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动安装
     *
     * @param context 程序上下文
     * @param path    文件路径
     */
    public static void installApk(final Context context, final String path) {
        // The command goes to exec as an array with no shell in between, so a path containing
        // spaces stays a single argument.
        final String[] command = { "chmod", "755", path };
        new AsyncTaskQueue() {
            @Override
            public Object doWork(Object... args) {
                try {
                    // chmod 755 runs only when external storage is not mounted. Any failure of
                    // exec or waitFor is swallowed, so onResult still starts the installer.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Runtime runtime = Runtime.getRuntime();
                        Process proc = runtime.exec(command);
                        proc.waitFor();
                    }
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            public void onResult(Object result, String tag) {
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. A view
                // intent with the package-archive MIME type on a file: Uri opens the system
                // installer.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)),
                        "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }.startNewTask();
    }

    /**
     * 打开app
     *
     * @param context     程序上下文
     * @param packageName app的包名
     */
    public static void launchApp(Context context, String packageName)
            throws Exception {
        // Returns null for packages that are not installed or have no launcher entry; addFlags
        // then throws a NullPointerException to the caller.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小
     */
    public static String formatSize(long size) {
        String hrSize = null;
        // The thresholds use integer division: 1572864 gives "1.50M", 1536 gives "1K" with the
        // fraction dropped, and 500 gives "500B". Megabytes get two decimals and kilobytes none.
        if (size / (1024 * 1024) > 0) {
            float mbSize = size / 1048576f;
            DecimalFormat df = new DecimalFormat("#0.00");
            hrSize = df.format(mbSize) + "M";
        } else if (size / 1024 > 0) {
            hrSize = size / 1024 + "K";
        } else {
            hrSize = size + "B";
        }
        return hrSize;
    }

    /**
     * 格式化文件下载速度
     *
     * @param speed 下载速度, 单位字节每秒
     */
    public static String formatSpeed(float speed) {
        String hrspeed = "";
        DecimalFormat df = new DecimalFormat("#0.00");
        // The comparisons are strict, so exactly 1024 stays in bytes as "1024.00B/S", and a zero
        // or negative speed gives an empty string.
        if (speed > 1048576f) {
            speed = speed / 1024 / 1024;
            hrspeed = df.format(speed) + "M/S";
        } else if (speed > 1024) {
            speed = speed / 1024;
            hrspeed = df.format(speed) + "K/S";
        } else if (speed > 0) {
            hrspeed = df.format(speed) + "B/S";
        }
        return hrspeed;
    }

    /**
     * 把秒数转换为以小时、分钟或秒表示的文字
     */
    public static String formatDuration(long duration) {
        String hrduration = "";
        // Only the largest unit is shown, truncated: 7199 shows 1 hour, exactly 3600 falls to the
        // minute branch as 60 minutes, and exactly 60 shows 60 seconds.
        if (duration > 3600) {
            hrduration = String.valueOf((int) (duration / 3600)) + "小时";
        } else if (duration > 60) {
            hrduration = String.valueOf((int) (duration / 60)) + "分钟";
        } else if (duration > 0) {
            hrduration = String.valueOf((int) duration) + "秒";
        } else {
            hrduration = "0秒";
        }
        return hrduration;
    }

    public static int parseColor(String color) throws IllegalArgumentException {
        // Accepts exactly '#' followed by six characters, so "#0377BD" gives rgb(3, 119, 189).
        // Non-hex digits make parseInt throw NumberFormatException, which is a subclass of
        // IllegalArgumentException.
        if (!color.startsWith("#") || color.length() != 7) {
            throw new IllegalArgumentException("RGB Argument Illegal!");
        }
        Integer c1 = Integer.parseInt(color.substring(1, 3), 16);
        Integer c2 = Integer.parseInt(color.substring(3, 5), 16);
        Integer c3 = Integer.parseInt(color.substring(5, 7), 16);
        if (c1 == null || c2 == null || c3 == null) {
            throw new IllegalArgumentException("RGB Argument Illegal!");
        }
        return Color.rgb(c1, c2, c3);
    }

    /**
     * 判断当前前台activity是否包含在类名的列表中
     *
     * @param context 程序上下文
     * @param names   包含的类名
     */
    public static boolean isTopActivityIn(Context context, String[] names) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        if (!tasks.isEmpty()) {
            // Index 0 is the most recent task. Its top activity's full class name, package
            // included, must equal one of the entries exactly.
            String topClassName = tasks.get(0).topActivity.getClassName();
            for (String name : names) {
                if (name.equals(topClassName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 当前app是否位于前台
     *
     * @param context 程序上下文
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppForeground(Context context) {
        boolean foreground = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager
                .getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Foreground here means that the top task's top activity belongs to this app's
            // package, not that any particular activity is showing.
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                foreground = true;
            }
        }
        return foreground;
    }
}

/*
 * Resolves the storage directories used for properties, images and APKs, creates them when
 * missing, and extracts zip archives into a target directory.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class StorageUtils {

    /**
     * Uses a hidden .dianjin folder on external storage when it is mounted, and otherwise the
     * app's private files directory. Only the external path ends in a slash.
     */
    public static String getStorageRoot(Context context) {
        String sdcardState = Environment.getExternalStorageState();
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getPath().concat("/.dianjin/");
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }

    /**
     * A separator is appended after the root, so the external case yields a double slash, as in
     * root/.dianjin//pkg/properties/. java.io.File collapses the doubled separator.
     */
    public static String getPropertiesDir(Context context) {
        StringBuffer dirBuffer = new StringBuffer();
        dirBuffer.append(getStorageRoot(context));
        dirBuffer.append(File.separator);
        dirBuffer.append(context.getApplicationContext().getPackageName());
        dirBuffer.append(File.separator);
        dirBuffer.append("properties/");
        return dirBuffer.toString();
    }

    public static String getImageDir(Context context) {
        StringBuffer dirBuffer = new StringBuffer();
        dirBuffer.append(getStorageRoot(context));
        dirBuffer.append(File.separator);
        dirBuffer.append("image/");
        return dirBuffer.toString();
    }

    /**
     * Unlike the properties path, the package name comes after the apk folder: root/apk/pkg/.
     */
    public static String getApkDir(Context context) {
        StringBuffer dirBuffer = new StringBuffer();
        dirBuffer.append(getStorageRoot(context));
        dirBuffer.append(File.separator);
        dirBuffer.append("apk/");
        dirBuffer.append(context.getApplicationContext().getPackageName());
        dirBuffer.append(File.separator);
        return dirBuffer.toString();
    }

    public static String getDefaultApkDir(Context context) {
        return getApkDir(context);
    }

    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Extracts every entry under fileDirs, creating parent folders as needed. An entry that
     * resolves outside the directory aborts with ZipException after closing the archive, but
     * entries already extracted stay on disk.
     */
    public static void unzip(String filePath, String fileDirs) throws IOException, FileNotFoundException, ZipException {

        String unZipFilePath = "";

        ZipFile zipFile = new ZipFile(filePath);
        Enumeration e = zipFile.entries();
        while (e.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) e.nextElement();
            String fileName = zipEntry.getName();
            unZipFilePath = fileDirs + "/" + fileName;

            // Canonical paths resolve ".." segments and links, so an entry named ../x is rejected
            // before anything is written for it.
            if (!isInsideDir(fileDirs, unZipFilePath)) {
                zipFile.close();
                throw new ZipException("Entry outside target directory: " + fileName);
            }

            if (zipEntry.isDirectory()) {
                File destFile = new File(unZipFilePath);
                if (!destFile.exists()) {
                    destFile.mkdirs();
                }
            } else {
                // The parent folder is the path up to the last forward slash, the separator used
                // by zip entry names.
                String path = unZipFilePath.substring(0, unZipFilePath.lastIndexOf("/"));

                File dirfile = new File(path);
                if (!dirfile.exists()) {
                    dirfile.mkdirs();
                }

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileDirs + "/" + fileName));

                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));

                // Copies in 1 KB chunks until read returns -1 at the end of the entry.
                byte[] buffer = new byte[1024];
                int readCount = bis.read(buffer);
                while (readCount != -1) {
                    bos.write(buffer, 0, readCount);
                    readCount = bis.read(buffer);
                }
                bos.close();
            }
        }
        zipFile.close();
    }

    /**
     * The prefix test includes a trailing separator so sibling folders don't pass: base /a/out
     * admits /a/out/x but rejects /a/outside.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }


    /**
     * Creates the root, properties, image and APK directories when they are missing or not
     * directories. The results of mkdirs are ignored.
     */
    public static void ensureDirs(Context context) {
        File root = new File(getStorageRoot(context));
        if (!root.exists() || !root.isDirectory()) {
            root.mkdirs();
        }

        File propertiesDir = new File(getPropertiesDir(context));
        if (!propertiesDir.exists() || !propertiesDir.isDirectory()) {
            propertiesDir.mkdirs();
        }

        File imageDir = new File(getImageDir(context));
        if (!imageDir.exists() || !imageDir.isDirectory()) {
            imageDir.mkdirs();
        }

        File apkDir = new File(getApkDir(context));
        if (!apkDir.exists() || !apkDir.isDirectory()) {
            apkDir.mkdirs();
        }

        File defaultApkDir = new File(getApkDir(context));
        if (!defaultApkDir.exists() || !defaultApkDir.isDirectory()) {
            defaultApkDir.mkdirs();
        }
    }
}

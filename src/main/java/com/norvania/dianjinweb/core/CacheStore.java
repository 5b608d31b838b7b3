/*
 * Saves one object per file path with Java serialization and reads it back. Both methods hold the
 * class lock, so a get through this class never overlaps a put. Failures are printed, not thrown.
 */
package com.norvania.dianjinweb.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 以Java序列化把对象保存到文件
 */
public class CacheStore {

    public static synchronized void put(String path, Object obj) {
        try {
            // Creates missing parent folders first. A bare file name has no parent, so this call
            // throws; the exception is printed and nothing is written.
            new File(path).getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
            out.writeObject(obj);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized Object get(String path) {
        // A missing file gives null without opening a stream; an unreadable file also ends in null
        // through the catch.
        if (!new File(path).isFile()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Loads nine-patch images from assets at runtime. It decodes the raw image, scans its one-pixel
 * border for opaque black marks to build a nine-patch chunk, crops the border off, and attaches
 * the chunk to the bitmap by reflection. The result is wrapped in a NinePatchDrawable whose
 * padding is read back from that chunk. Images whose chunk is not valid are returned as plain
 * bitmaps and become BitmapDrawables.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class NinePatchUtils {

    public static Drawable loadNinePatchDrawable(Context ctx, String path) {
        Bitmap bitmap = null;
        try {
            bitmap = loadNinePatchBitmap(ctx, path);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Drawable ninePatchDrawable;
        // Only bitmaps that decodeNinePatch gave a chunk become NinePatchDrawables.
        if (bitmap.getNinePatchChunk() == null) {
            ninePatchDrawable = new BitmapDrawable(bitmap);
        } else {
            Rect padding = new Rect();
            // Padding is read from the chunk offsets that writePadding filled from the bottom and
            // right border marks.
            readPadding(bitmap.getNinePatchChunk(), padding);
            ninePatchDrawable = new NinePatchDrawable(ctx.getResources(), bitmap, bitmap.getNinePatchChunk(), padding, null);
        }
        return ninePatchDrawable;
    }

    public static Bitmap decodeNinePatch(InputStream ins) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(ins);

        // The chunk is built from the uncropped bitmap, because the marks sit in its outer border.
        byte[] chunk = buildNinePatchChunk(bitmap);
        if (NinePatch.isNinePatchChunk(chunk)) {
            // Cropping one pixel from each side removes the marker border: a 50x30 source becomes
            // 48x28.
            Bitmap bt1 = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);

            bitmap.recycle();

            // The chunk field is private, so it is set by reflection. getDeclaredField throws
            // NoSuchFieldException if the running platform lacks the field.
            Field mNinePatch = bt1.getClass().getDeclaredField("mNinePatchChunk");
            mNinePatch.setAccessible(true);
            mNinePatch.set(bt1, chunk);

            return bt1;
        }

        return bitmap;
    }

    public static Bitmap loadNinePatchBitmap(Context ctx, String fileName) throws Exception {
        InputStream ins = ctx.getAssets().open(fileName);
        Bitmap bitmap = decodeNinePatch(ins);
        ins.close();
        return bitmap;
    }

    /**
     * Reads the four ints at the offsets writePadding uses, all little-endian: 12 left, 16 right,
     * 20 top and 24 bottom.
     */
    public static void readPadding(byte[] chunk, Rect padding) {
        padding.left = readInt(chunk, 12);
        padding.right = readInt(chunk, 16);
        padding.top = readInt(chunk, 20);
        padding.bottom = readInt(chunk, 24);
    }

    /**
     * Lays out the chunk as 32 placeholder header bytes, then the x divs, the y divs and one int
     * per region, each written as a little-endian int. Header counts and padding are patched in
     * afterwards.
     */
    public static byte[] buildNinePatchChunk(Bitmap source)
            throws IOException {
        int width = source.getWidth();
        int height = source.getHeight();
        int xDivs = 0;
        int yDivs = 0;
        ByteArrayOutputStream segsArray = new ByteArrayOutputStream();
        for (int i = 0; i < 32; i++) {
            segsArray.write(0);
        }
        int row[] = new int[width - 2];
        // Reads the top border row, skipping the corner pixels at x 0 and width-1.
        source.getPixels(row, 0, width, 1, 0, width - 2, 1);
        // Records whether the marks touch the first and last inner pixel. Each such edge removes
        // one region from the count below.
        boolean transparent = row[0] == 0xff000000;
        boolean last = row[row.length - 1] == 0xff000000;
        int lastColor = 0;
        // A div is recorded at every color change, starting from lastColor 0. For the row black,
        // black, clear, clear, black, divs land at 0, 2 and 4, and last then adds 5. That gives
        // xDivs 4 and xColors 5-1-1 = 3.
        for (int x = 0, n = row.length; x < n; x++) {
            if (lastColor != row[x]) {
                xDivs++;
                writeInt(segsArray, x);
                lastColor = row[x];
            }
        }
        // A mark that reaches the end is closed at row.length, so every stretch run has both a
        // start div and an end div.
        if (last) {
            xDivs++;
            writeInt(segsArray, row.length);
        }
        int xColors = xDivs + 1;
        if (transparent) {
            xColors--;
        }
        if (last) {
            xColors--;
        }
        row = new int[height - 2];
        source.getPixels(row, 0, 1, 0, 1, 1, height - 2);
        transparent = row[0] == 0xff000000;
        last = row[row.length - 1] == 0xff000000;
        lastColor = 0;
        for (int y = 0, n = row.length; y < n; y++) {
            if (lastColor != row[y]) {
                yDivs++;
                writeInt(segsArray, y);
                lastColor = row[y];
            }
        }
        if (last) {
            yDivs++;
            writeInt(segsArray, row.length);
        }
        int yColors = yDivs + 1;
        if (transparent) {
            yColors--;
        }
        if (last) {
            yColors--;
        }
        // Writes one int of value 1 per region. The count is xColors times yColors, so 3 by 3
        // gives nine entries.
        for (int i = 0; i < xColors * yColors; i++) {
            writeInt(segsArray, 1);
        }
        byte[] buf = segsArray.toByteArray();
        // Byte 0 is set to 1, and bytes 1 to 3 take the div counts and region count, each
        // truncated to one byte.
        buf[0] = (byte) 0x01;
        buf[1] = (byte) xDivs;
        buf[2] = (byte) yDivs;
        buf[3] = (byte) (xColors * yColors);
        writePadding(source, buf);
        return buf;
    }

    /**
     * Left and top padding are the index of the first black mark in the bottom row and in the
     * right column.
     */
    private static void writePadding(Bitmap source, byte[] buf) {
        int row[] = new int[source.getWidth() - 2];
        source.getPixels(row, 0, row.length, 1, source.getHeight() - 1,
                row.length, 1);
        for (int x1 = 0; x1 < row.length; x1++) {
            if (0xff000000 == row[x1]) {
                putInt(buf, 12, x1);
                break;
            }
        }
        for (int x2 = row.length - 1; x2 >= 0; x2--) {
            if (0xff000000 == row[x2]) {
                // Right padding example: with 10 inner pixels and the last mark at index 7, the
                // stored value is 10-7-2 = 1. Bottom padding uses the same formula.
                putInt(buf, 16, row.length - x2 - 2);
                break;
            }
        }
        row = new int[source.getHeight() - 2];
        source.getPixels(row, 0, 1, source.getWidth() - 1, 0, 1, row.length);
        for (int y1 = 0; y1 < row.length; y1++) {
            if (0xff000000 == row[y1]) {
                putInt(buf, 20, y1);
                break;
            }
        }
        for (int y2 = row.length - 1; y2 >= 0; y2--) {
            if (0xff000000 == row[y2]) {
                putInt(buf, 24, row.length - y2 - 2);
                break;
            }
        }
    }

    /**
     * Little-endian, least significant byte first: 258 is written as bytes 2, 1, 0, 0.
     */
    private static void writeInt(OutputStream dos, int val) throws IOException {
        dos.write((val >> 0) & 0xFF);
        dos.write((val >> 8) & 0xFF);
        dos.write((val >> 16) & 0xFF);
        dos.write((val >> 24) & 0xFF);
    }

    private static void putInt(byte[] b, int offset, int val) {
        b[offset + 0] = (byte) ((val >> 0) & 0xFF);
        b[offset + 1] = (byte) ((val >> 8) & 0xFF);
        b[offset + 2] = (byte) ((val >> 16) & 0xFF);
        b[offset + 3] = (byte) ((val >> 24) & 0xFF);
    }

    private static int readInt(byte[] source, int offset) {
        int val = source[offset + 0] & 0xFF;
        val |= (source[offset + 1] & 0xFF) << 8;
        val |= (source[offset + 2] & 0xFF) << 16;
        val |= (source[offset + 3] & 0xFF) << 24;
        return val;
    }
}

/*
 * Decodes image bytes into a Bitmap. With isCopy, it first reads only the bounds, derives a
 * power-of-two or multiple-of-eight sample size from minSideLength and maxNumOfPixels, and sets
 * density scaling so the decoded pixel count nears maxNumOfPixels. Otherwise it decodes at full
 * size. In the scaled path, a decode failure, including OutOfMemoryError, yields null.
 */
package com.norvania.dianjinweb.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class BitmapDecoder {

	public static Bitmap decodeBytes(byte[] b, boolean isCopy, int minSideLength, int maxNumOfPixels) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (isCopy) {
			// Decode bounds only
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length, options);
			// Calculate sample size
			options.inSampleSize = calculateInSampleSize(options, minSideLength, maxNumOfPixels);
			try {
				// 尝试启用inNativeAlloc（仅部分系统支持）
				Field fi = BitmapFactory.Options.class.getField("inNativeAlloc");
				fi.setBoolean(options, true);
			} catch (Exception e) {
			}
			// scale is the side of a square holding the sampled pixels: a 2000x1000 image with
			// sample 4 gives sqrt(125000)≈353. With a budget of 153600 pixels, desiredScale ≈391,
			// so the densities 353 and 391 scale the output by 391/353.
			double scale = Math.sqrt(options.outWidth * options.outHeight / Math.pow(options.inSampleSize, 2));
			double desiredScale = Math.sqrt(maxNumOfPixels);
			if (options.inSampleSize > 1 || scale > desiredScale) {
				// 加inDensity和inTargetDensity属性使图片大小尽量接近maxNumOfPixels
				options.inDensity = (int) scale;
				options.inTargetDensity = (int) desiredScale;
				options.inScaled = true;
			}
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			ByteArrayInputStream is = null;
			try {
				is = new ByteArrayInputStream(b);
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			options.inPurgeable = true;
			options.inInputShareable = true;
			bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
		}
		return bitmap;
	}

	/**
	 * Values up to 8 round up to a power of two (3→4, 8→8); larger ones round up to a multiple of
	 * 8 (9→16).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int roundedSize;
		int initialSize = computeSampleRatio(options, minSideLength, maxNumOfPixels);
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * A value of -1 disables either limit. For example, w=1000, h=800 and minSideLength 200 give
	 * upperBound min(5,4)=4. A pixel budget whose ratio exceeds that bound wins instead.
	 */
	private static int computeSampleRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int difWidth = options.outWidth;
		int difHeight = options.outHeight;

		double w = difWidth;
		double h = difHeight;
		// 正常比例
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.floor(Math.sqrt(w * h / maxNumOfPixels));
		// 压缩比例
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// 图片根据给出的maxNumOfPixels算出来的比例大于根据minSideLength宽度里压缩的比例，说明宽度缩小的不够（高度也要缩小一样倍数）
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

}

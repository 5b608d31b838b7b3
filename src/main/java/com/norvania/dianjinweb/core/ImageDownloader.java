/*
 * Fetches an image with an HTTP GET into a byte array and decodes it through BitmapDecoder.
 * loadBitmapScaled stores the raw bytes in ImageCache and decodes them at full size when no
 * dimension limit is given and the data is under the byte threshold; otherwise it decodes with
 * downsampling. Network and read failures are logged and produce null.
 */
package com.norvania.dianjinweb.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 加载网络图片，未经压缩的图片写入缓存
 **/
public class ImageDownloader {
	final static HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * 下载图片时，如果图片大小超过此值，会成比例缩放
	 */
	protected static int defaultMaxPixels = 150 * 1024;

	/**
	 * 下载图片时，如果图片文件大小超过此值，会进行压缩
	 */
	protected static int defaultMaxBytes = 200 * 1024;

	/**
	 * 对一张图片进行加载
	 * 
	 * @param picPath
	 *            图片URL
	 * @param maxWidthPixels
	 *            最大宽度
	 * @param maxHeightPixels
	 *            最大高度
	 * @return Bitmap 图片
	 */
	public static Bitmap loadBitmap(String picPath, int maxWidthPixels, int maxHeightPixels) {
		return loadBitmapScaled(picPath, maxWidthPixels, maxHeightPixels, -1);
	}

	public static Bitmap loadBitmapScaled(String picPath, int maxWidthPixels, int maxHeightPixels, int maxSizeInBytes) {
		// -1 selects defaultMaxBytes, 204800 bytes.
		int mSizeInBytes = maxSizeInBytes == -1 ? defaultMaxBytes : maxSizeInBytes;
		Bitmap bitmap = null;
		byte[] data = null;
		// 下载图片
		data = downloadBytes(picPath);
		if (data != null) {
			boolean enableSize = data.length >= mSizeInBytes;
			// With no limits given, 100 KB of data stays unscaled and is cached, while 300 KB is
			// scaled. Any width or height limit forces scaling.
			enableSize = maxWidthPixels == -1 && maxHeightPixels == -1 ? enableSize : true;
			if (!enableSize) {
				// 写入缓存
				ImageCache.getInstance().put(data, picPath);
			} else {
				// maxHeightPixels is passed as the decoder's maxNumOfPixels, a pixel budget, and
				// maxWidthPixels as its minSideLength.
				maxHeightPixels = maxHeightPixels == -1 ? defaultMaxPixels : maxHeightPixels;
			}
			bitmap = BitmapDecoder.decodeBytes(data, enableSize, maxWidthPixels, maxHeightPixels);
		}
		return bitmap;
	}

	/***
	 * 通过网络下载图片的支持系统
	 * 
	 * @param address
	 *            图片路径
	 * @return byte[] 数组
	 */
	public static byte[] downloadBytes(String address) {
		byte[] bytes = null;
		HttpURLConnection urlCon = null;
		InputStream is = null;
		if (address == null) {
			Log.w("ImageDownLoad", "downloadBitmap fail url is none");
			return null;
		}
		// Runs before the connection opens, so the property is set in time for this request on old
		// platforms.
		disableKeepAlive();
		try {
			URL url = new URL(address);
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(5000);
			urlCon.setRequestMethod("GET");
			urlCon.setRequestProperty("connection", "close");

			is = urlCon.getInputStream();
			// The body is read only for a 200 response; any other code leaves bytes null.
			if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				bytes = readAll(new SkipFullyInputStream(is));
			}
		} catch (MalformedURLException ex) {
			Log.w("ImageDownLoad", "MalformedURL downloadBitmap fail url=" + address);
		} catch (IOException ex) {
			try {
				// getResponseMessage can itself throw IOException, hence the inner try.
				Log.w("ImageDownLoad", "IO downloadBitmap fail url=" + address + "\n error msg=" + (urlCon == null ? ex : urlCon.getResponseMessage()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.d("ImageDownLoad", address);
		} finally {
			// Runs on every path after the connection exists, including failures.
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return bytes;
	}

	/**
	 * Copies the stream in 1 KB chunks and closes it; if reading fails, null is returned rather
	 * than partial data.
	 */
	private static byte[] readAll(InputStream in) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		byte[] buf = new byte[1024];
		byte[] bytes = null;
		try {
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bytes = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	static class SkipFullyInputStream extends FilterInputStream {
		public SkipFullyInputStream(InputStream is) {
			super(is);
		}

		/**
		 * Loops until n bytes are skipped or end of stream is reached. When the wrapped skip
		 * returns 0, one read() tells end of stream (negative result) apart from a stall, which
		 * counts as one skipped byte.
		 */
		public long skip(long n) throws IOException {
			long bytesSkipped = 0;
			while (bytesSkipped < n) {
				long ret = in.skip(n - bytesSkipped);
				if (ret == 0) {
					// skip may return 0 even if we're not at EOF. Luckily, we
					// can use the read() method to figure out if we're at the
					// end.
					int b = read();
					if (b < 0) {
						break; // we're at EOF
					} else {
						ret = 1;
						bytesSkipped++;
					}
				} else {
					bytesSkipped += ret;
				}
			}
			return bytesSkipped;
		}
	}

	public static void disableKeepAlive() {
		// Only platforms older than Froyo (API 8) get the property set.
		if (isPreFroyo()) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@SuppressLint("NewApi")
	public static boolean isPreFroyo() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return true;
		}
		return false;
	}
}

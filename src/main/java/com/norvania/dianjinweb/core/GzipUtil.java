/*
 * Wraps java.util.zip to gzip and gunzip whole byte arrays in memory; both methods return null
 * input as null.
 */
package com.norvania.dianjinweb.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	public static byte[] compress(byte[] data) throws IOException {
		byte[] result = data;
		if (result != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(os);
			gzip.write(data);
			// Closing the gzip stream before toByteArray writes the remaining deflate data and the
			// gzip trailer; reading the buffer earlier would give an incomplete stream.
			gzip.close();
			result = os.toByteArray();
			os.close();
			gzip.close();
		}
		return result;
	}

	public static byte[] decompress(byte[] data) throws IOException {
		byte[] result = data;
		if (result != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			// Throws IOException here if the data does not start with a gzip header.
			GZIPInputStream gunzip = new GZIPInputStream(is);
			byte[] buffer = new byte[256];
			int size;
			// Copies in 256-byte chunks until read returns -1 at end of stream.
			while ((size = gunzip.read(buffer)) >= 0) {
				os.write(buffer, 0, size);
			}
			result = os.toByteArray();
			os.close();
			gunzip.close();
			is.close();
		}
		return result;
	}
}

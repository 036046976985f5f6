/*
 * Replaces the archive core's compression of stored mail files: gzip with the suffix .gz, or none.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.archive.box.IBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionUtil {

	public static String getCompressionSuffix(IBox.CompressionType compression) {
		return compression == IBox.CompressionType.GZIP ? ".gz" : "";
	}

	public static InputStream decompress(InputStream in, IBox.CompressionType compression) throws IOException {
		return compression == IBox.CompressionType.GZIP ? new GZIPInputStream(in) : in;
	}

	public static byte[] compress(byte[] data, IBox.CompressionType compression) throws IOException {
		if (compression != IBox.CompressionType.GZIP) {
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}
}

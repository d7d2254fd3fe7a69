package com.priterex.booklib.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The inverse of MyDBHelper.GetBlob: text to gzip-compressed windows-1256 bytes.
 */
public class Compress {
	public static byte[] compress(String Str) {
		if (Str == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(bos);
			gzos.write(Str.getBytes("windows-1256"));
			gzos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

package com.taltevia.gui.update;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex: of a string's UTF-8 bytes (passwords) and of a file (apk check).
 */
public class MD5Transfer {

	public static String MD5(String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UTF-8 fixes the bytes, so a string hashes the same on every device: "abc" gives
			// 900150983cd24fb0d6963f7d28e17f72. A null input also ends in IllegalStateException.
			return toHex(md.digest(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Digest of the file's content, or null when it cannot be read (e.g. it does not exist). */
	public static String fileMD5(String filePath) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble, then low; masking with 0xf drops the sign extension, so byte -1 gives
			// "ff" and byte 10 gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}

/*
 * Streams a file through MessageDigest in 8 KB blocks and formats the digest as hex.
 */
package com.template.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The file's MD5 as 32 lowercase hex digits.
	 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(file)) {
			for (int n; (n = in.read(buffer)) > 0;)
				md.update(buffer, 0, n);
		}
		// %032x restores the leading zeros that BigInteger drops, so a digest starting with byte
		// 0x0a still yields 32 digits beginning "0a".
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}

/*
 * Validates MD5 strings and computes a file's MD5 digest. The file is streamed in 8 KB blocks, so
 * large files are not loaded whole, and the result is lower-case hex. A single shared instance is
 * used because the class holds no state.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHashUtil {

	private static final FileHashUtil INSTANCE = new FileHashUtil();

	private FileHashUtil() {
	}

	public static FileHashUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * True only for 32 hex digits.
	 */
	public boolean isValidMd5(String md5) {
		// matches() must cover the whole string, so surrounding spaces or a prefix fail; upper-
		// and lower-case digits both pass.
		return md5 != null && md5.matches("[0-9a-fA-F]{32}");
	}

	/**
	 * The file's MD5 in lower-case hex, or null when it cannot be read.
	 */
	public String md5(File file) {
		// try-with-resources closes the stream on both success and failure.
		try (InputStream in = new FileInputStream(file)) {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			final StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each of the 16 digest bytes becomes two digits, e.g. 10 gives "0a" and -1 gives
				// "ff", so the 32-character result passes isValidMd5.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			// A missing file raises FileNotFoundException, an IOException, and so also returns
			// null.
			return null;
		}
	}
}

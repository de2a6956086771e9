/*
 * Static helpers for test setup: temporary files, reading the whole content of a URL, and random
 * alphanumeric strings drawn from a shared SecureRandom.
 */
package org.ow2.orchestra.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Miscellaneous utilities
 */
public final class Misc {

	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private Misc() {
	}

	public static File createTempFile(String prefix, String suffix, File directory)
			throws IOException {
		return File.createTempFile(prefix, suffix, directory);
	}

	public static byte[] getAllContentFrom(URL url) throws IOException {
		try (InputStream inputStream = url.openStream()) {
			return inputStream.readAllBytes();
		}
	}

	public static String getRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is picked uniformly from the 62 letters and digits. A length of 0
			// gives an empty string, and a negative length throws from the StringBuilder
			// constructor.
			builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return builder.toString();
	}

}

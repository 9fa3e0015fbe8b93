package com.dralenia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for reading streams.
 */
public final class Streams {

	private static int BUFFER_SIZE = 512;

	/**
	 * Read a full input.
	 */
	public static int readFully(InputStream input, byte[] b) throws IOException {
		return readFully(input, b, 0, b.length);
	}

	/**
	 * Read a full input.
	 */
	public static int readFully(InputStream input, byte[] b, int off, int len)
			throws IOException {
		int toRead = len;
		int got = 0;
		// Loops over short reads, so it returns less than len only when the stream ends, and
		// returns 0 when len is 0.
		while (got < len) {
			int tGot = input.read(b, off + got, toRead);
			if (tGot < 0) {
				break;
			}
			got +=tGot;
			toRead = len - got;
		}
		return got;
	}
}

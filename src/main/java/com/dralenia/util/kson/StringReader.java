/*
 * In-memory Reader over a String with a cursor, where a null string reads as empty. Unlike
 * java.io.StringReader it accepts negative skips, which Lexan's unget uses to step back one
 * character. mark and reset save and restore the cursor, and readlimit only needs to be
 * non-negative.
 */
package com.dralenia.util.kson;

import java.io.IOException;
import java.io.Reader;

public class StringReader extends Reader {
	
	private String str;
	private int length;
	private int next = 0;
	private int mark = 0;
	
	public StringReader(String str) {
		this.str = str;
		length = (str != null) ? str.length() : 0;
	}

	@Override
	public int read() {
		if (next >= length) {
			return -1;
		}
		// Returns the char as an int from 0 to 65535, never -1 while characters remain.
		return str.charAt(next++);
	}

	@Override
	public int read(char[] cbuf, int off, int len) {
		if ((off < 0) || (off > cbuf.length) || (len < 0) ||((off + len) > cbuf.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (next >= length) {
			return -1;
		}
		int n = Math.min(length - next, len);
		str.getChars(next, next + n, cbuf, off);
		next += n;
		return n;
	}
	
    public long skip(long ns) {
        if (next > length) {
        	return 0;
        }
        // Bound skip by beginning and end of the source
        long n = Math.min(length - next, ns);
        // The skip is clamped to the string: with length 5 and cursor 2, skip(10) moves 3 and
        // skip(-4) moves -2 to position 0.
        n = Math.max(-next, n);
        next += n;
        return n;
    }
	
    public void close() {
    	str = null;
    }
    
	@Override
	public void mark(int readlimit) {
		if (readlimit < 0) {
			throw new IllegalArgumentException("Read-ahead limit < 0");
		}
		mark = next;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public boolean ready() throws IOException {
		return true;
	}

	@Override
	public void reset() {
		next = mark;
	}	
}

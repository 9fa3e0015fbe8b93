/*
 * Hand-written lexer that turns a Reader's characters into int token codes for Parser. next clears
 * the text buffer and runs the state methods: state_s dispatches on one character, state_n,
 * state_null and state_c collect a name and detect the exact word null, and state_u collects a
 * quoted value while undoing backslash escapes. The text of a name or value is read with getString
 * after next returns. Lookahead relies on unget calling reader.skip(-1), so the reader must accept
 * negative skips, as the package's StringReader does.
 */
package com.dralenia.util.kson;

import com.dralenia.common.log.Log;

import java.io.IOException;
import java.io.Reader;

public class Lexan {
	
	private static String TAG = "Lexan";
	
	static final int EOF = -1;
	static final int T_ERR = -1;
	static final int T_EOF = 0;
	static final int T_OL = 1;
	static final int T_OR = 2;
	static final int T_AL = 3;
	static final int T_AR = 4;
	static final int T_COMMA = 5;
	static final int T_NAME = 6;
	static final int T_VALUE = 7;
	static final int T_EQ = 8;
	static final int T_NULL = 9;
	static final char OBJECT_LEFT = '{';
	static final char OBJECT_RIGHT = '}';
	static final char SEQ_LEFT = '[';
	static final char SEQ_RIGHT = ']';
	static final char VALUE_LEFT = '\"';
	static final char VALUE_RIGHT = '\"';
	static final char KEY_VALUE_DELIM = '=';
	static final char COMMA = ',';
	static final char ESCAPE = '\\';
	static final String NULL_VALUE = "null";	

	private Reader reader;
	private StringBuilder sb;
	
	Lexan(Reader reader) {
		this.reader = reader;
	}
	
	/**
	 * Puts a backslash before each quote and backslash, so a"b becomes a\"b; state_u reverses this
	 * when reading.
	 */
	public static String escapeValue(final String s) {
		StringBuilder sb = new StringBuilder();
		StringReader sr = null;
		try {
			sr = new StringReader(s);
			for (int i = sr.read(); i != EOF; i = sr.read()) {
				if ((i == VALUE_LEFT) || (i == ESCAPE)) {
					sb.append(ESCAPE);
				}
				sb.append((char)i);
			}
		} finally {
			if (sr != null) {
				sr.close();
			}
		}
		return sb.toString();
	}
	
	/**
	 * A fresh buffer per token means getString only reflects the most recent token.
	 */
	int next() {
		sb = new StringBuilder();
		return state_s();
	}
	
	String getString() {
		return sb.toString();
	}
	
	int state_s() {
		int i = get();
		switch (i) {
		case EOF:
			return T_EOF;
		case OBJECT_LEFT:
			return T_OL;
		case OBJECT_RIGHT:
			return T_OR;
		case SEQ_LEFT:
			return T_AL; 
		case SEQ_RIGHT:
			return T_AR; 
		case VALUE_LEFT:
			return state_u();
		case KEY_VALUE_DELIM:
			return T_EQ;
		case COMMA:
			return T_COMMA;
		}
		// Only space, newline and tab are skipped; any other unknown character, such as a carriage
		// return, yields T_ERR.
		if (isWhitespace(i)) {
			return state_s();
		}
		if (isLetter(i)) {
			// The letter is pushed back so state_n reads it again and appends it to the name.
			unget();
			return state_n();
		}
		error();
		return T_ERR;
	}
	
	private int state_c() {
		int i = get();
		if (isLetterOrNumber(i)) {
			appendToString(i);
			return state_c();
		}
		unget();
		return T_NAME;
	}
	
	private int state_n() {
		int i = get();
		appendToString(i);
		if (i == NULL_VALUE.charAt(0)) {
			return state_null(NULL_VALUE, 1);
		}
		return state_c();
	}
	
	/**
	 * pos counts the characters of value matched so far. For "null," the match reaches pos 4, the
	 * comma is pushed back and T_NULL is returned; "nullx" goes on as the name nullx; for "nu1"
	 * the 1 fails at pos 2 and the name nu1 is collected.
	 */
	private int state_null(String value, int pos) {
		int i = get();
		boolean endOrNameChars = isLetterOrNumber(i);
		if (pos == value.length()) {
			if (endOrNameChars) {
				appendToString(i);
				return state_c();
			}
			unget();
			return T_NULL;
		}
		if (i == value.charAt(pos)) {
			appendToString(i);
			return state_null(value, pos + 1);
		}
		unget();
		return state_c();
	}
			
	private int state_v() {
		return T_VALUE;
	}
	
	 private int state_u() {
		 //unescaped
		 boolean escaped = false;
		 // After a backslash the next character is taken literally, so \" and \\ decode to a quote
		 // and a backslash; end of input outside an escape returns T_ERR.
		 while (true) {
			 int i = get();
			 if (escaped) {
					appendToString(i);
					escaped = false;
			 } else {
				 if (i == VALUE_RIGHT) {
					 //state value
					 return state_v();
				 }
				 if (i == ESCAPE) {
					 escaped = true;
				 } else if (isEof(i)) {
						error();
						return T_ERR;
				 } else {
					 appendToString(i);
				 }
			 }
		 }
	 }
	
	/**
	 * An IOException is logged and reported as -1, so callers treat it as end of input.
	 */
	int get() {
		try {
			return reader.read();
		} catch (IOException e) {
			Log.d(TAG, e);
		}
		return -1;
	}	

	void unget() {
		try {
			reader.skip(-1);
		} catch (IOException e) {
			Log.d(TAG, e);
		}
	}

	void appendToString(int i) {
		sb.append((char)i);
	}

	boolean isLetter(int i) {
		return (isSmallLetter(i) || isBigLetter(i));
	}
	
	boolean isLetterOrNumber(int i) {
		return (isLetter(i) || isNumber(i));
	}

	boolean isWhitespace(int i) {
		return (i == ' ') || (i == '\n') || (i == '\t');		
	}

	boolean isSmallLetter(int i) {
		return (i >= 'a') && (i <= 'z'); 
	}

	boolean isBigLetter(int i) {
		return (i >= 'A') && (i <= 'Z'); 
	}
	
	boolean isEof(int i) {
		return (i == EOF);
	}

	boolean isNumber(int i) {
		return (i >= '0') && (i <= '9');
	}
	
	/**
	 * Reports nothing; callers return T_ERR themselves.
	 */
	private void error() {
	}
}

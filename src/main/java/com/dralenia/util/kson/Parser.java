/*
 * Recursive-descent parser with one token of lookahead. show fetches a token from Lexan only when
 * none is cached in lexsymb, and consume checks the cached token and clears it. A document must be
 * one object followed by end of input; objects hold name=value members, sequences hold values, and
 * a value is an object, sequence, quoted primitive or null. Every mismatch throws a
 * RuntimeException.
 */
package com.dralenia.util.kson;

import com.dralenia.mapping.Mapped;
import com.dralenia.mapping.MappedObject;
import com.dralenia.mapping.MappedPrimitive;
import com.dralenia.mapping.MappedSequence;

import java.io.Reader;

public class Parser {

	/**
	 * Sentinel for an empty lookahead; it differs from every token code, including T_ERR.
	 */
	private static final int NOSYMB = -50;
	
	private Lexan lexan;
	private int lexsymb = NOSYMB;
	
	public Parser(Reader reader) {
		lexan = new Lexan(reader); 
	}
	
	public MappedObject parse() {
		return parseDocument();
	}
	
	int show() {
		if (lexsymb == NOSYMB) {
			lexsymb = lexan.next();
		}
		return lexsymb;
	}

	void consume(int symbol) {
		if (show() != symbol) {
			throw new RuntimeException("Parsing error"); // jiný terminál očekáván
		}
		lexsymb = NOSYMB;
	}

	MappedObject parseDocument() {
		switch (show()) {
					case Lexan.T_OL:
						MappedObject m = parseObject();
						consume(Lexan.T_EOF);
						return m;
					default: error();
				}
				return null;
	}

	Mapped parseValue() {
		switch (show()) {
		case Lexan.T_OL:
			return parseObject(); 
		case Lexan.T_AL: 
			return parseSequence();
		case Lexan.T_VALUE:
			return parsePrimitive();
		case Lexan.T_NULL:
			consume(Lexan.T_NULL);
			// The null literal becomes a null Mapped entry in the object or sequence.
			return null;
		default: error();
		}
		return null;
	}

	MappedObject parseObject() {
		if (show() != Lexan.T_OL) {
			error();
			return null;
		}
		consume(Lexan.T_OL);
		MappedObject o = new MappedObject();
		parseMembers(o);
		consume(Lexan.T_OR);
		return o;
	}

	MappedSequence parseSequence() {
		if (show() != Lexan.T_AL) {
			error();
			return null;
		}
		consume(Lexan.T_AL);
		MappedSequence m = new MappedSequence();
		parseElements(m);
		consume(Lexan.T_AR);
		return m;
	}
	
	MappedPrimitive parsePrimitive() {
		if (show() != Lexan.T_VALUE) {
			error();
			return null;
		} 
		consume(Lexan.T_VALUE);
		return new MappedPrimitive(lexan.getString());
	}

	/**
	 * A trailing comma is accepted: in {a="1",} the tail consumes the comma and parseMembers then
	 * sees the closing brace.
	 */
	void parseMembers(MappedObject m) {
		switch (show()) {
		case Lexan.T_OR:
			break; //empty
		case Lexan.T_NAME:
			consume(Lexan.T_NAME);
			// The key must be read now, because consume(T_EQ) lexes the next token and clears the
			// lexer's buffer.
			String key = lexan.getString();
			consume(Lexan.T_EQ);
			Mapped mapped = parseValue();
			m.add(key, mapped);
			parseMembersTail(m);
			break;
		default:
			error();
		}
	}

	void parseMembersTail(MappedObject m) {
		switch (show()) {
		case Lexan.T_OR:
			break;
		case Lexan.T_COMMA:
			consume(Lexan.T_COMMA);
			parseMembers(m);
			break;
		default:
			error();
		}		
	}
	
	void parseElements(MappedSequence m) {
		switch (show()) {
		case Lexan.T_OL:
		case Lexan.T_VALUE:
		case Lexan.T_NULL:
		case Lexan.T_AL:
			m.add(parseValue());
			parseElementsTail(m);
			break;
		case Lexan.T_AR:
			break;
		default:
			error();
		}
	}

	void parseElementsTail(MappedSequence m) {
		switch (show()) {
		case Lexan.T_AR:
			break;
		case Lexan.T_COMMA:
			consume(Lexan.T_COMMA);
			parseElements(m);
			break;
		default:
			error();
		}		
	}
	
	void error() {
		throw new RuntimeException("Parse error");
	}
}

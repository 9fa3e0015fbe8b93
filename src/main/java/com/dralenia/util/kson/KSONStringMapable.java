/*
 * Converts between a compact text format and a mapped tree of objects, sequences and primitive
 * values. map parses the held string with Parser over the package's own StringReader and inserts
 * the resulting object into the given MappedObject. unmap walks a mapped tree recursively and
 * writes braces, brackets, key=value pairs, quoted escaped values and null, then stores the text
 * in the field. Keys are written as they are, without quoting or escaping.
 */
package com.dralenia.util.kson;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.Mapped;
import com.dralenia.mapping.MappedObject;
import com.dralenia.mapping.MappedPrimitive;
import com.dralenia.mapping.MappedSequence;

import java.util.Map;

public class KSONStringMapable implements Mapable {
	
	private String string;
	
	public KSONStringMapable() {
		
	}
	
	public KSONStringMapable(String string) {
		this.string = string;
	}	

	public String getString() {
		return string;
	}

	@Override
	public void map(MappedObject mapped) {
		// A null or empty string makes the lexer report end of input first, which parseDocument
		// rejects with a RuntimeException.
		Parser parser = new Parser(new StringReader(string));
		mapped.insert(parser.parse());
	}

	@Override
	public void unmap(MappedObject mapped) {
		StringBuilder sb = new StringBuilder();
		unmap(mapped, sb);
		string = sb.toString();
	}
	
	private void unmap(Mapped mapped, StringBuilder sb) {
		if (mapped.isObject()) {
			unmapObject(mapped.asObject(), sb);
		} else 
		if (mapped.isSequence()) {
			unmapSequence(mapped.asSequence(), sb);
		} else 
		if (mapped.isPrimitive()) {
			unmapPrimitive(mapped.asPrimitive(), sb);
		} else
		if (mapped.isNull()) {
			unmapNull(sb);
		} else {
			// Reached only when a node is none of the four known kinds.
			throw new RuntimeException("Bad maping");
		}
	}
	
	private void unmapObject(MappedObject o, StringBuilder sb) {
		sb.append(Lexan.OBJECT_LEFT);
		// The flag puts a comma before every entry except the first, so two entries give
		// {a="1",b="2"}.
		boolean second = false;
		for (Map.Entry<String, Mapped> entry : o.getMap().entrySet()) {
			if (second) {
				sb.append(Lexan.COMMA);
			}
			second = true;
			unmapEntry(entry, sb);
		}
		sb.append(Lexan.OBJECT_RIGHT);
	}
	
	private void unmapEntry(Map.Entry<String, Mapped> entry, StringBuilder sb) {
		sb.append(entry.getKey());
		sb.append(Lexan.KEY_VALUE_DELIM);
		unmap(entry.getValue(), sb);
	}
	
	private void unmapSequence(MappedSequence m, StringBuilder sb) {
		sb.append(Lexan.SEQ_LEFT);
		boolean second = false;
		for (Mapped mapped : m.getSequence()) {
			if (second) {
				sb.append(Lexan.COMMA);
			}
			second = true;
			unmap(mapped, sb);
		}
		sb.append(Lexan.SEQ_RIGHT);		
	}
	
	private void unmapPrimitive(MappedPrimitive m, StringBuilder sb) {
		// A primitive holding a null string is written as null, the same as a null node.
		String s = m.getString();
		if (s != null) {
			sb.append(Lexan.VALUE_LEFT);
			sb.append(Lexan.escapeValue(s));
			sb.append(Lexan.VALUE_RIGHT);
		} else {
			sb.append(Lexan.NULL_VALUE);
		}
	}
	
	private void unmapNull(StringBuilder sb) {
		sb.append(Lexan.NULL_VALUE);
	}
}

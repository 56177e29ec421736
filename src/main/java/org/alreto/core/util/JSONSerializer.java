/*
 * Reads and writes JSON with a small hand-written parser. read keeps its text and cursor in
 * instance fields, so it is synchronized and must consume the whole input; write works on a local
 * builder and needs no lock. Values that are not maps, collections, arrays, strings, numbers or
 * booleans pass through getCustomWrite, and every object read passes through getCustomRead, so
 * subclasses change both directions by overriding these two hooks.
 */
package org.alreto.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
	Reads and writes JSON. Subclasses turn other objects into JSON values with
	getCustomWrite, and read objects back from JSON objects with getCustomRead.
 */
public class JSONSerializer {
	private String in;
	private int pos;

	/** Read a JSON text: objects become Maps, arrays Lists, and numbers Integer, Long or Double. */
	public synchronized Object read(String input) {
		in = input;
		pos = 0;
		Object value = readValue();
		// Trailing text is rejected: "1 2" stops at the 2 and throws instead of returning 1.
		if (skip() < in.length()) throw error("end of input");
		return value;
	}

	/** Write a value as JSON. */
	public String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	/** Turn an object that is no JSON value into one. The base hands back the object itself. */
	public Object getCustomWrite(Object value) {
		return value;
	}

	/** Turn a JSON object that was read into another object. The base hands back the map itself. */
	public Object getCustomRead(Map map) {
		return map;
	}

	private void write(Object value, StringBuilder sb) {
		// null, booleans and numbers are written by their toString, so null comes out as the bare
		// word null.
		if (value == null || value instanceof Boolean || value instanceof Number) {
			sb.append(value);
		} else if (value instanceof CharSequence || value instanceof Character) {
			quote(value.toString(), sb);
		} else if (value instanceof Map) {
			sb.append('{');
			for (Iterator<?> i = ((Map<?, ?>)value).entrySet().iterator(); i.hasNext();) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>)i.next();
				// Keys are written with String.valueOf, so a null key becomes "null" and a number
				// key becomes its digits in quotes.
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
				if (i.hasNext()) sb.append(',');
			}
			sb.append('}');
		} else if (value instanceof Collection || value.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			if (value instanceof Collection) list.addAll((Collection<?>)value);
			else for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) sb.append(',');
				write(list.get(i), sb);
			}
			sb.append(']');
		} else {
			Object custom = getCustomWrite(value);
			// A hook that returns the same object means no conversion, and its toString is quoted;
			// a different result is written recursively, so a hook may return a Map or List.
			if (custom == value) quote(value.toString(), sb);
			else write(custom, sb);
		}
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int)c));
			else sb.append(c);
		}
		sb.append('"');
	}

	private int skip() {
		while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) pos++;
		return pos;
	}

	private Object readValue() {
		if (skip() >= in.length()) throw error("a value");
		char c = in.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			if (skip() < in.length() && in.charAt(pos) == '}') {
				pos++;
			} else {
				do {
					skip();
					Object key = readValue();
					// Keys are parsed as full values and then checked, so {1:2} or {true:2} fails
					// with "a key".
					if (!(key instanceof String)) throw error("a key");
					expect(':');
					map.put((String)key, readValue());
				} while (next(',', '}'));
			}
			// Nested objects finish first, so getCustomRead sees inner maps already converted
			// before the outer one.
			return getCustomRead(map);
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (skip() < in.length() && in.charAt(pos) == ']') {
				pos++;
			} else {
				do {
					list.add(readValue());
				} while (next(',', ']'));
			}
			return list;
		} else if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (pos++; pos < in.length() && (c = in.charAt(pos)) != '"'; pos++) {
				if (c == '\\' && ++pos < in.length()) {
					c = in.charAt(pos);
					if (c == 'n') c = '\n';
					else if (c == 'r') c = '\r';
					else if (c == 't') c = '\t';
					else if (c == 'b') c = '\b';
					else if (c == 'f') c = '\f';
					else if (c == 'u' && pos + 4 < in.length()) c = (char)Integer.parseInt(in.substring(pos + 1, (pos += 4) + 1), 16);
				}
				sb.append(c);
			}
			// Running out of input before a closing quote fails here.
			expect('"');
			return sb.toString();
		}
		int start = pos;
		while (pos < in.length() && "{}[],:\" \t\r\n".indexOf(in.charAt(pos)) < 0) pos++;
		String word = in.substring(start, pos);
		if (word.equals("true")) return Boolean.TRUE;
		if (word.equals("false")) return Boolean.FALSE;
		if (word.equals("null")) return null;
		try {
			// Integers that fit an int become Integer, larger ones Long (2147483648), and digits
			// beyond the long range fail with "a value"; other words go to Double, so 1.5e3 gives
			// 1500.0.
			if (word.matches("-?\\d+")) {
				long l = Long.parseLong(word);
				return l == (int)l ? (Object)Integer.valueOf((int)l) : (Object)Long.valueOf(l);
			}
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			// The cursor returns to the word's start so the message points at the bad word rather
			// than past it.
			pos = start;
			throw error("a value");
		}
	}

	private void expect(char c) {
		if (skip() >= in.length() || in.charAt(pos) != c) throw error("'" + c + "'");
		pos++;
	}

	/** Consume a separator, giving true, or the closing character, giving false. */
	private boolean next(char separator, char close) {
		if (skip() < in.length() && in.charAt(pos) == separator) {
			pos++;
			return true;
		}
		expect(close);
		return false;
	}

	private IllegalArgumentException error(String expected) {
		return new IllegalArgumentException("Expected " + expected + " at " + pos + " in " + in);
	}
}

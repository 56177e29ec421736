/*
 * Turns one typed control line into an object name and a list of Call objects by recursive descent
 * over two fields, the text and a cursor that every helper advances. parse must run before
 * getObjectName and getMethodCalls, and each parse overwrites the previous result. Helpers skip
 * white space before they look, value recurses into lists and maps, and any mismatch throws
 * IllegalArgumentException naming what was expected and the cursor position.
 */
package org.alreto.auth.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.core.Session;

/**
 * Parses typed calls such as <code>db.getPlaylist("Rock").getTracks()</code>: an object name,
 * then chained calls whose arguments are quoted strings, numbers, true, false, null,
 * <code>[1,2]</code> lists or <code>{"Title":"New"}</code> maps. A bare name gives the object
 * with no calls. Arguments are positional, under Integer keys.
 */
public class SimpleParser implements ParamParser
{
	private final ControlJSONSerializer json = new ControlJSONSerializer();
	private String object;
	private List<Call> calls;
	private String line;
	private int pos;

	@SuppressWarnings("unchecked")
	public void parse(String params) throws Exception
	{
		line = params;
		pos = 0;
		object = name();
		calls = new ArrayList<Call>();
		while (skip() < line.length())
		{
			expect('.');
			String method = name();
			expect('(');
			// A raw Map lets Integer positions go in as keys: f("x", 2) stores 0 → "x" and 1 → 2,
			// which is why parse suppresses unchecked warnings.
			Map args = new LinkedHashMap();
			if (skip() < line.length() && line.charAt(pos) == ')')
				pos++;
			else
				do
					args.put(args.size(), value());
				while (next(')'));
			calls.add(new Call(method, args));
		}
	}

	public String getObjectName()
	{
		return object;
	}

	public List<Call> getMethodCalls()
	{
		return calls;
	}

	public Session getSession()
	{
		return Session.getCurrentSession();
	}

	/**
	 * A result is written as JSON, a void method as "OK" and an exception as "ERROR:" and its
	 * message.
	 */
	public String toString(Object result)
	{
		// void.class serves as the marker for a method with no return value; a failure inside
		// json.write becomes an error string instead of propagating.
		if (result == void.class)
			return "OK";
		if (result instanceof Throwable)
			return "ERROR: " + result;
		try
		{
			return json.write(result);
		}
		catch (RuntimeException e)
		{
			return "ERROR: " + e;
		}
	}

	private int skip()
	{
		while (pos < line.length() && Character.isWhitespace(line.charAt(pos)))
			pos++;
		return pos;
	}

	private String name()
	{
		int start = skip();
		while (pos < line.length() && (Character.isLetterOrDigit(line.charAt(pos)) || line.charAt(pos) == '_' || line.charAt(pos) == '-'))
			pos++;
		if (pos == start)
			throw error("a name");
		return line.substring(start, pos);
	}

	private Object value()
	{
		// At the end of input c becomes ')', so the word scan below reads an empty word,
		// Double.valueOf rejects it and the error reports that a value was expected.
		char c = skip() < line.length() ? line.charAt(pos) : ')';
		if (c == '"' || c == '\'')
		{
			StringBuffer sb = new StringBuffer();
			// A backslash takes the next character literally, so \n yields the letter n and \" a
			// quote; expect(c) rejects an unterminated string.
			for (pos++; pos < line.length() && line.charAt(pos) != c; pos++)
			{
				if (line.charAt(pos) == '\\' && pos + 1 < line.length())
					pos++;
				sb.append(line.charAt(pos));
			}
			expect(c);
			return sb.toString();
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (skip() < line.length() && line.charAt(pos) == ']')
				pos++;
			else
				do
					list.add(value());
				while (next(']'));
			return list;
		}
		if (c == '{')
		{
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			pos++;
			if (skip() < line.length() && line.charAt(pos) == '}')
				pos++;
			else
				do
				{
					Object key = value();
					expect(':');
					map.put(key, value());
				}
				while (next('}'));
			return map;
		}
		int start = pos;
		// Only , ) ] } and a plain space end a bare word, so map keys must be quoted: {a:1} reads
		// the word a:1 and fails.
		while (pos < line.length() && ",)]} ".indexOf(line.charAt(pos)) < 0)
			pos++;
		String word = line.substring(start, pos);
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		if (word.equals("null"))
			return null;
		try
		{
			// Whole numbers become Integer, or Long past the int range (3000000000); anything else
			// goes to Double, so 1.5 gives 1.5 and abc fails with the cursor reset to the word's
			// start.
			if (!word.matches("-?\\d+"))
				return Double.valueOf(word);
			long l = Long.parseLong(word);
			return l == (int)l ? (Object)Integer.valueOf((int)l) : (Object)Long.valueOf(l);
		}
		catch (NumberFormatException e)
		{
			pos = start;
			throw error("a value");
		}
	}

	private void expect(char c)
	{
		if (skip() >= line.length() || line.charAt(pos) != c)
			throw error("'" + c + "'");
		pos++;
	}

	private boolean next(char close)
	{
		if (skip() < line.length() && line.charAt(pos) == ',')
		{
			pos++;
			return true;
		}
		expect(close);
		return false;
	}

	private IllegalArgumentException error(String expected)
	{
		return new IllegalArgumentException("Expected " + expected + " at " + pos + " in \"" + line + "\"");
	}
}

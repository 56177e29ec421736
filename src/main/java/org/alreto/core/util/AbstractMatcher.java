package org.alreto.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
	Matches objects against a filter such as <code>Artist = "Abba" and (Year &gt;= '1975' or Genre =~ "Pop.*")</code>.
	<p>
	A term is a key, an operator (<code>= != =~ !~ &lt; &gt; &lt;= &gt;=</code>) and a quoted value;
	terms join with <code>and</code>, <code>or</code> and parentheses. <code>*</code> alone matches
	everything.
 */
public abstract class AbstractMatcher<T> {
	private final String filter;
	private final Object root;
	private final Map<String, Pattern> patterns = new HashMap<String, Pattern>();
	private int pos;

	public AbstractMatcher(String filter) {
		this.filter = filter;
		// A universal filter is never parsed, so root stays null and matches() is always true. "*"
		// alone would not parse as a term.
		if (isUniversal()) {
			root = null;
		} else {
			root = parseList("or");
			// Tokens left after a whole expression, such as a stray ')', are an error.
			if (token() != null) throw error();
		}
	}

	/** Get the value of a key for an object. */
	public abstract Object getProperty(T object, String key);

	public boolean matches(T object) {
		return root == null || eval(root, object);
	}

	/**
		Test one term. A number is compared as a number when the test value is one,
		anything else as a case-insensitive string.
	 */
	public boolean test(String key, String op, String testval, Object propval) {
		// A missing property compares as the empty string, so Genre = "" matches objects without a
		// genre.
		String s = propval == null ? "" : propval.toString();
		if (op.endsWith("~")) {
			Pattern p;
			// All threads using this matcher share the cache, hence the lock; each regex text is
			// compiled once.
			synchronized (patterns) {
				p = patterns.get(testval);
				if (p == null) patterns.put(testval, p = Pattern.compile(testval, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
			}
			// The whole value must match, so "Pop" matches only "Pop". !~ is true wherever =~
			// would be false.
			return p.matcher(s).matches() == op.equals("=~");
		}
		int cmp;
		try {
			// A Number property is compared numerically, so 10 > 9. Otherwise, or when the test
			// value is no number, strings are compared, where "10" < "9".
			cmp = propval instanceof Number ? Double.compare(((Number)propval).doubleValue(), Double.parseDouble(testval)) : s.compareToIgnoreCase(testval);
		} catch (NumberFormatException e) {
			cmp = s.compareToIgnoreCase(testval);
		}
		if (op.equals("=")) return cmp == 0;
		if (op.equals("!=")) return cmp != 0;
		if (op.equals("<")) return cmp < 0;
		if (op.equals(">")) return cmp > 0;
		if (op.equals("<=")) return cmp <= 0;
		// Only >= is left here, since parseTerm admits no other operator.
		return cmp >= 0;
	}

	public String getFilter() {
		return filter;
	}

	/** Whether the filter matches everything: "*" or empty. */
	public boolean isUniversal() {
		return filter == null || filter.trim().equals("*") || filter.trim().length() == 0;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && String.valueOf(filter).equals(String.valueOf(((AbstractMatcher<?>)other).filter));
	}

	@Override
	public int hashCode() {
		return String.valueOf(filter).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(filter);
	}

	/** A node is a term (String[] key, op, value) or a list headed by "and" or "or". */
	@SuppressWarnings("unchecked")
	private boolean eval(Object node, T object) {
		if (node instanceof String[]) {
			String[] term = (String[])node;
			return test(term[0], term[1], term[2], getProperty(object, term[0]));
		}
		List<Object> list = (List<Object>)node;
		// "and" stops at the first false and "or" at the first true. A list run to its end gives
		// true for "and" and false for "or".
		boolean and = list.get(0).equals("and");
		for (int i = 1; i < list.size(); i++) {
			if (eval(list.get(i), object) != and) return !and;
		}
		return and;
	}

	private Object parseList(String join) {
		List<Object> list = new ArrayList<Object>();
		list.add(join);
		do {
			list.add(join.equals("or") ? parseList("and") : parseTerm());
		} while (join.equalsIgnoreCase(token()) && next() != null);
		// A list of one element stands for that element alone.
		return list.size() == 2 ? list.get(1) : list;
	}

	private Object parseTerm() {
		String t = next();
		if ("(".equals(t)) {
			Object node = parseList("or");
			if (!")".equals(next())) throw error();
			return node;
		}
		String op = next();
		String value = next();
		// The pattern also accepts a lone "!", so that case is ruled out separately.
		if (t == null || op == null || value == null || !op.matches("[=!<>]=?|[=!]~") || op.equals("!")) throw error();
		// The opening quote kept by next() stops a quoted 'or' from being taken for a keyword; it
		// is dropped only here.
		if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1);
		return new String[] { t, op, value };
	}

	/** Get the next token without consuming it. */
	private String token() {
		// The next token is peeked at by restoring the position after reading it.
		int p = pos;
		String t = next();
		pos = p;
		return t;
	}

	/** Consume the next token; a quoted value is returned with its opening quote and without escapes. */
	private String next() {
		while (pos < filter.length() && Character.isWhitespace(filter.charAt(pos))) pos++;
		if (pos >= filter.length()) return null;
		char c = filter.charAt(pos);
		if (c == '"' || c == '\'') {
			StringBuilder sb = new StringBuilder().append(c);
			for (pos++; pos < filter.length() && filter.charAt(pos) != c; pos++) {
				if (filter.charAt(pos) == '\\' && pos + 1 < filter.length()) pos++;
				sb.append(filter.charAt(pos));
			}
			// An unterminated quote is an error.
			if (pos++ >= filter.length()) throw error();
			return sb.toString();
		}
		int start = pos++;
		if (c == '(' || c == ')') return String.valueOf(c);
		// Any run of = and ~ joins the first operator character, so <= and =~ read as one token.
		// Others, like ==, are rejected by parseTerm.
		if ("=!<>~".indexOf(c) >= 0) {
			while (pos < filter.length() && "=~".indexOf(filter.charAt(pos)) >= 0) pos++;
		} else {
			while (pos < filter.length() && !Character.isWhitespace(filter.charAt(pos)) && "()=!<>~\"'".indexOf(filter.charAt(pos)) < 0) pos++;
		}
		return filter.substring(start, pos);
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Can't parse filter \"" + filter + "\" at " + pos);
	}
}

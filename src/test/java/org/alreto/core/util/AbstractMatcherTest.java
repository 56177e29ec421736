/*
 * Exercises the filter language of AbstractMatcher through an anonymous subclass that reads
 * properties from a map. It covers quoting and escapes, comparison operators, and/or precedence
 * with parentheses, number versus text comparison, regular expressions, the universal "*" filter,
 * and errors.
 */
package org.alreto.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbstractMatcherTest {

	private static boolean matches(String filter, Object... keyvalues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyvalues.length; i += 2) map.put((String)keyvalues[i], keyvalues[i + 1]);
		return new AbstractMatcher<Map<String, Object>>(filter) {
			public Object getProperty(Map<String, Object> object, String key) {
				return object.get(key);
			}
		}.matches(map);
	}

	@Test
	public void quotesAndOperators() {
		// "=" ignores case.
		assertTrue(matches("Artist = \"Abba\"", "Artist", "abba"));
		assertTrue(matches("port='3689'", "port", "3689"));
		assertTrue(matches("Title = \"say \\\"hi\\\"\"", "Title", "say \"hi\""));
		assertFalse(matches("Artist != 'Abba'", "Artist", "Abba"));
		assertTrue(matches("Artist < \"B\"", "Artist", "Abba"));
	}

	@Test
	public void andOrParentheses() {
		String filter = "Genre = \"Rock\" and (Year = \"1975\" or Year = \"1980\")";
		assertTrue(matches(filter, "Genre", "Rock", "Year", 1980));
		assertFalse(matches(filter, "Genre", "Rock", "Year", 1979));
		assertFalse(matches(filter, "Genre", "Pop", "Year", 1975));
		// "and" binds tighter than "or", so a = '1' alone is enough.
		assertTrue(matches("a = '1' or b = '1' and c = '1'", "a", "1"));
	}

	@Test
	public void numbersCompareAsNumbers() {
		// A numeric value compares as a number, 1000 > 999. The string "1000" compares as text and
		// loses, since '1' < '9'.
		assertTrue(matches("Year > \"999\"", "Year", 1000));
		assertFalse(matches("Year > \"999\"", "Year", "1000"));
		assertTrue(matches("Year >= '2000' and Year <= '2000'", "Year", 2000L));
		// A non-numeric literal against a number just fails to match, with no exception.
		assertFalse(matches("Year = 'new'", "Year", 2000));
	}

	@Test
	public void regularExpressions() {
		assertTrue(matches("Artist =~ \".*beat.*\"", "Artist", "The Beatles"));
		// "=~" ignores case but must match the whole value, so ".*beat.*" matches "The Beatles"
		// and "beat" alone does not.
		assertFalse(matches("Artist =~ \"beat\"", "Artist", "The Beatles"));
		assertTrue(matches("Artist !~ \"x.*\"", "Artist", "Abba"));
	}

	@Test
	public void universal() {
		assertTrue(matches("*"));
		assertTrue(new AbstractMatcher<Object>(" * ") {
			public Object getProperty(Object object, String key) { return null; }
		}.isUniversal());
	}

	@Test
	public void badFilters() {
		for (String filter : new String[] { "Artist", "Artist = 'x' and", "(a = 'x'", "a = 'x", "a ~ 'x'" }) {
			try {
				matches(filter);
				throw new AssertionError(filter);
			} catch (IllegalArgumentException expected) {
				// The error message must quote the bad filter.
				assertTrue(expected.getMessage().contains(filter));
			}
		}
		// Matchers built from the same filter text compare equal.
		assertEquals(new org.alreto.auth.SessionMatcher("a = 'x'"), new org.alreto.auth.SessionMatcher("a = 'x'"));
	}
}

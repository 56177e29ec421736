package org.alreto.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
	The parameters of a request URI's query. A key given once maps to a String,
	a key given more than once to a List of Strings.
 */
public class HttpParameters {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public HttpParameters(URI uri, String encoding) throws UnsupportedEncodingException {
		// The raw query is split before decoding, so an encoded %26 stays inside its value.
		String query = uri.getRawQuery();
		if (query == null) return;
		for (String pair : query.split("&")) {
			// Empty pairs, as in a&&b, are skipped.
			if (pair.length() == 0) continue;
			int ix = pair.indexOf('=');
			// URLDecoder also turns '+' into a space.
			String key = URLDecoder.decode(ix < 0 ? pair : pair.substring(0, ix), encoding);
			// A key without '=' maps to the empty string, so ?flag gives flag="".
			String value = ix < 0 ? "" : URLDecoder.decode(pair.substring(ix + 1), encoding);
			Object old = values.get(key);
			if (old == null) {
				values.put(key, value);
			} else {
				// A repeated key turns its String into a List, so a=1&a=2&a=3 gives a=[1, 2, 3].
				if (!(old instanceof List)) {
					List<String> list = new ArrayList<String>();
					list.add((String)old);
					values.put(key, old = list);
				}
				((List<String>)old).add(value);
			}
		}
	}

	/** Get the first value of a key, or null. */
	public String getValue(String key) {
		Object value = values.get(key);
		if (value instanceof List) return (String)((List<?>)value).get(0);
		return value == null ? null : value.toString();
	}

	/** Get all values of a key, or null. */
	@SuppressWarnings("unchecked")
	public List<String> getValues(String key) {
		Object value = values.get(key);
		if (value == null || value instanceof List) return (List<String>)value;
		return Collections.singletonList(value.toString());
	}

	/** Get the live map of all values. */
	public Map<String, Object> getAllValues() {
		return values;
	}
}

/*
 * Holds field values keyed by Field, and LinkedHashMap keeps entrySet in insertion order. Only put
 * checks the value type at compile time. putUntyped skips that check, and the cast in get is
 * erased, so a wrong value type surfaces as a ClassCastException where the caller uses it.
 */
package org.alreto.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from fields to some property of that field
 */
public final class FieldMap {
	private Map<Field<?>, Object> map = new LinkedHashMap<Field<?>, Object>();

	public <T> void put(Field<T> key, T value) {
		map.put(key, value);
	}

	public Object putUntyped(Field<?> key, Object value) {
		return map.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Field<T> key) {
		return (T) map.get(key);
	}

	public boolean containsKey(Field<?> key) {
		return map.containsKey(key);
	}

	public Set<Map.Entry<Field<?>, Object>> entrySet() {
		return map.entrySet();
	}

	@Override
	public String toString() {
		return map.toString();
	}

	public void putAll(FieldMap other) {
		map.putAll(other.map);
	}

	public Object remove(Field key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
}

package org.alreto.db;

/**
 * a Matcher. Returns a key to block on, or null if no match is possible
 */
public interface Matcher {
	/**
	 * Two records that produce equal non-null keys fall into the same block. A null key means the
	 * record is never matched.
	 */
	public Object getKey(FieldMap fields);

	/**
	 * This should return the same key as getKey(FieldMap) for a track whose fields are equal to
	 * that map, or the two forms will not block together.
	 */
	public Object getKey(Track track);
}

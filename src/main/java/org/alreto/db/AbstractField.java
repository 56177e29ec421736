package org.alreto.db;

/**
 * An abstract field from a Track. Fields can be declared as derived fields, in
 * which case their value is computed programmatically based on a stored track,
 * or defined in a Tag file
 */
public interface AbstractField<T> {
	/**
	 * Get the name of this Field
	 */
	public String getName();
}

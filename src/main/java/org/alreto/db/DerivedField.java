package org.alreto.db;

/**
 * A non-tag field on a Track. Useful for fields such as Age, SubLength, etc.
 */
public abstract class DerivedField<T> implements AbstractField<T> {
	private final String name;

	/**
	 * Registration happens in the constructor. A second DerivedField, or a stored Field, with the
	 * same name ignoring case makes construction throw IllegalStateException.
	 */
	public DerivedField(String name) {
		this.name = name;
		Field.register(this);
	}

	public abstract T get(Track track);

	/**
	 * Returns true if the fields value can be precomputed and should be
	 * cacheed. This value should be false for metadata that is inherintly
	 * transient, as for unrelationalised fields of a smart playlist
	 */
	public boolean isCacheable() {
		// Defaults to false, so values are recomputed on every lookup unless a subclass overrides
		// this.
		return false;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

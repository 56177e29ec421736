/*
 * Defines the fixed set of stored track fields as static constants, each built by create in
 * declaration order. create gives a field the current size of allreal as its index, registers it
 * under its lower-cased name in the all map, then appends it to allreal, so a field's index equals
 * its position in allreal and in ALLFIELDS. DerivedField instances enter the same name map through
 * register but not allreal, so getByName finds both kinds while ALLFIELDS holds only Field
 * constants. Registering a name twice, ignoring case, throws IllegalStateException during class
 * initialisation.
 */
package org.alreto.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields that can appear in the quasi-relational database
 */
public final class Field<T> implements AbstractField<T> {
	/**
	 * The types of index on a field
	 */
	public enum Search {
		/**
		 * Fields with no index
		 */
		NONE,
		/**
		 * Fields with a quick-lookup key index
		 */
		INDEX,
		/**
		 * Fields with a quick search phrase index
		 */
		SEARCH
	}

	/*
	 * THE ORDER SHOULD NOT BE CHANGED HERE (on PAIN of serialisation
	 * incompatibilities). This is so so wrong.
	 */
	private static final List<Field<?>> allreal = new ArrayList<Field<?>>();
	/**
	 * Both collections must be declared above the constants, because static initialisers run in
	 * textual order and create dereferences them; moving either below Title would make create fail
	 * with a NullPointerException.
	 */
	private static final Map<String, AbstractField<?>> all = new HashMap<String, AbstractField<?>>();

	// General metadata
	public static final Field<String> Title = create("Title", String.class,
			Search.SEARCH);
	/**
	 * Artist takes index 1 because Title, created first, took 0; inserting or reordering a
	 * constant shifts the index of every later one.
	 */
	public static final Field<String> Artist = create("Artist", String.class,
			Search.SEARCH);
	public static final Field<String> Album = create("Album", String.class,
			Search.SEARCH);
	public static final Field<String> AlbumArtist = create("AlbumArtist",
			String.class, Search.SEARCH);
	public static final Field<String> Genre = create("Genre", String.class,
			Search.NONE);
	public static final Field<Integer> Track = create("Track", Integer.class,
			Search.INDEX);
	public static final Field<Integer> NumTracks = create("NumTracks",
			Integer.class, Search.NONE);
	public static final Field<Integer> Disc = create("Disc", Integer.class,
			Search.INDEX);
	public static final Field<Integer> NumDiscs = create("NumDiscs",
			Integer.class, Search.NONE);
	public static final Field<String> Composer = create("Composer",
			String.class, Search.SEARCH);
	public static final Field<Integer> Year = create("Year", Integer.class,
			Search.INDEX);
	public static final Field<Boolean> Compilation = create("Compilation",
			Boolean.class, Search.NONE);
	public static final Field<String> Comment = create("Comment", String.class,
			Search.SEARCH);
	public static final Field<String> CDDB = create("CDDB", String.class,
			Search.NONE);
	public static final Field<String> MCDI = create("MCDI", String.class,
			Search.NONE);
	public static final Field<String> Encoder = create("Encoder", String.class,
			Search.NONE);
	public static final Field<String> EncoderSettings = create(
			"EncoderSettings", String.class, Search.NONE);

	// Special metadata
	public static final Field<String> Group = create("Group", String.class,
			Search.SEARCH);
	public static final Field<String> Language = create("Language",
			String.class, Search.NONE);
	public static final Field<String> Publisher = create("Publisher",
			String.class, Search.SEARCH);
	public static final Field<String> URL = create("URL", String.class,
			Search.NONE);
	public static final Field<Float> BPM = create("BPM", Float.class,
			Search.NONE);
	public static final Field<String> UserInfo = create("UserInfo",
			String.class, Search.SEARCH);
	public static final Field<String> ISRC = create("ISRC", String.class,
			Search.NONE);
	public static final Field<String> Media = create("Media", String.class,
			Search.NONE);
	public static final Field<String> Copyright = create("Copyright",
			String.class, Search.NONE);
	public static final Field<String> OriginalArtist = create("OriginalArtist",
			String.class, Search.SEARCH);
	public static final Field<String> OriginalAlbum = create("OriginalAlbum",
			String.class, Search.SEARCH);
	public static final Field<String> Conductor = create("Conductor",
			String.class, Search.SEARCH);
	public static final Field<String> Lyricist = create("Lyricist",
			String.class, Search.SEARCH);

	// Audio metadata
	public static final Field<String> Type = create("Type", String.class,
			Search.NONE);
	public static final Field<String> Codec = create("Codec", String.class,
			Search.NONE);
	public static final Field<String> File = create("File", String.class,
			Search.INDEX);
	public static final Field<Integer> BitRate = create("BitRate",
			Integer.class, Search.NONE);
	public static final Field<Integer> SampleRate = create("SampleRate",
			Integer.class, Search.NONE);
	public static final Field<Boolean> Mono = create("Mono", Boolean.class,
			Search.NONE);
	public static final Field<Boolean> VBR = create("VBR", Boolean.class,
			Search.NONE);
	public static final Field<Integer> Duration = create("Duration",
			Integer.class, Search.INDEX);
	public static final Field<Integer> FileSize = create("FileSize",
			Integer.class, Search.INDEX);
	public static final Field<Integer> Added = create("Added", Integer.class,
			Search.INDEX);
	public static final Field<Integer> LastModified = create("LastModified",
			Integer.class, Search.INDEX);
	public static final Field<Float> Gain = create("Gain", Float.class,
			Search.NONE);
	public static final Field<Boolean> Gapless = create("Gapless",
			Boolean.class, Search.NONE);

	public static final Field<Boolean> ID3v1 = create("ID3v1", Boolean.class,
			Search.NONE);
	public static final Field<Boolean> ID3v22 = create("ID3v22", Boolean.class,
			Search.NONE);
	public static final Field<Boolean> ID3v23 = create("ID3v23", Boolean.class,
			Search.NONE);
	public static final Field<Boolean> ID3v24 = create("ID3v24", Boolean.class,
			Search.NONE);
	public static final Field<Boolean> Warning = create("Warning",
			Boolean.class, Search.NONE);
	public static final Field<String> ImageDescription = create(
			"ImageDescription", String.class, Search.NONE);
	public static final Field<String> ImageMIMEType = create("ImageMIMEType",
			String.class, Search.NONE);
	public static final Field<Integer> ImageOffset = create("ImageOffset",
			Integer.class, Search.NONE);
	public static final Field<Integer> ImageLength = create("ImageLength",
			Integer.class, Search.NONE);

	// INTERNAL FIELDS. These are only used for transport, are not stored
	// anywhere.
	public static final Field<Long> AudioByteRange = create("AudioByteRange",
			Long.class, Search.NONE);

	/**
	 * Built after every create above, so it holds all 53 constants in index order, with
	 * ALLFIELDS[i].getIndex() == i, from Title at 0 to AudioByteRange at 52.
	 */
	public static final Field[] ALLFIELDS = allreal.toArray(new Field[0]);

	private final Search searchtype;
	private final int index;
	private final String name;
	private final Class type;

	private Field(int index, String name, Class type, Search searchtype) {
		this.index = index;
		this.name = name;
		this.type = type;
		this.searchtype = searchtype;
	}

	private static <T> Field<T> create(String name, Class<T> type,
			Search searchtype) {
		// Reading allreal.size() before the add makes indices dense and start at zero.
		Field<T> field = new Field<T>(allreal.size(), name, type, searchtype);
		register(field);
		allreal.add(field);
		return field;
	}

	protected static void register(AbstractField<?> abs) {
		// Map.put returns the previous entry for the key, so a non-null result means the
		// lower-cased name is already taken, for example a DerivedField named title clashing with
		// Title.
		if (all.put(abs.getName().toLowerCase(), abs) != null)
			throw new IllegalStateException("Field " + abs.getName()
					+ " already exists");
	}

	public static AbstractField getByName(String name) {
		// The argument is lower-cased the same way register does it, so Title, title and TITLE all
		// match; an unknown name returns null.
		return all.get(name.toLowerCase());
	}

	@Override
	public int hashCode() {
		// equals is not overridden, so equality is by identity; each constant has a distinct
		// index, which gives FieldMap keys distinct hashes.
		return index;
	}

	@Override
	public String toString() {
		// Title, for example, prints as Title(0).
		return name + "(" + index + ")";
	}

	public String getName() {
		return name;
	}

	/**
	 * Position of this field in ALLFIELDS and allreal.
	 */
	public int getIndex() {

		return index;
	}

	// Not typesafe (Track in particular); does it matter?
	public Class getType() {
		// The class token passed to create, such as Boolean.class for Mono; TrackMatcher compares
		// it with Boolean.class to report a missing flag as false.
		return type;
	}

	/**
	 * One of NONE, INDEX or SEARCH as given to create; Title and Artist use SEARCH, Track and Year
	 * use INDEX.
	 */
	public Search getSearch() {

		return searchtype;
	}
}

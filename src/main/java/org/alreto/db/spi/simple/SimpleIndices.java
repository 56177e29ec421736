/*
 * Keeps two in-memory indices over the store's live tracks: per-field rank arrays behind the named
 * comparators, and a sorted word list with compressed track bitmaps for prefix search. rebuild
 * fills both under the object's lock. getComparator triggers a rebuild when no ranks exist yet,
 * while getFilteredTracks relies on an earlier rebuild. The comparators read the shared sort array
 * each time they compare, so a rebuild changes the order they produce.
 */
package org.alreto.db.spi.simple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.alreto.db.Field;

import com.googlecode.javaewah.EWAHCompressedBitmap;

class SimpleIndices {

    private static final BitSet EMPTY = new BitSet();

    private static final Field SEARCHFIELDS[] = {
        Field.Album,
        Field.Artist,
        Field.Title,
        Field.AlbumArtist,
        Field.Group,
        Field.Composer,
    };

    /**
     * The order of these fields fixes the row numbers in sort, which SimpleComparator looks up by
     * position.
     */
    private static final Field INDEXFIELDS[] = {
        Field.Album,
        Field.Artist,
        Field.Title,
        Field.AlbumArtist,
        Field.Disc,
        Field.Track,
        Field.Year
    };

    /**
     * The named sort orders
     */
    private transient Map<String, Comparator<Integer>> map = new HashMap<String, Comparator<Integer>>();
    private transient Store store;

    /**
     * The sort indices: sort[index][track]=.., containing a single number for every field. When another track has a lower number than the current
     * track, it sorts higher (is smaller)
     */
    private int sort[][]; //the sort-order for fields
    /**
     * Starts true and only rebuild clears it; setDirty lets the owner mark the indices as stale.
     */
    private boolean dirty = true;
    //for searching
    private String keys[];
    /**
     * Parallel to keys: keys is sorted and vals[i] holds the tracks that contain the word keys[i].
     */
    private EWAHCompressedBitmap vals[];

    /**
     * Registers eight named orderings. A leading '-' reverses only the first field, and the later
     * fields always ascend as tie-breakers.
     */
    SimpleIndices(Store store) {
        this.store = store;
        map.put("+album", new SimpleComparator(new Field[]{Field.Album, Field.Disc, Field.Track, Field.Artist, Field.Title}, false));
        map.put("-album", new SimpleComparator(new Field[]{Field.Album, Field.Disc, Field.Track, Field.Artist, Field.Title}, true));
        map.put("+title", new SimpleComparator(new Field[]{Field.Title, Field.Artist, Field.Album, Field.Disc, Field.Track}, false));
        map.put("-title", new SimpleComparator(new Field[]{Field.Title, Field.Artist, Field.Album, Field.Disc, Field.Track}, true));
        map.put("+artist", new SimpleComparator(new Field[]{Field.Artist, Field.Album, Field.Disc, Field.Track, Field.Title}, false));
        map.put("-artist", new SimpleComparator(new Field[]{Field.Artist, Field.Album, Field.Disc, Field.Track, Field.Title}, true));
        map.put("+albumartist", new SimpleComparator(new Field[]{Field.AlbumArtist, Field.Album, Field.Disc, Field.Track, Field.Title}, false));
        map.put("-albumartist", new SimpleComparator(new Field[]{Field.AlbumArtist, Field.Album, Field.Disc, Field.Track, Field.Title}, true));
    }

    synchronized void setDirty() {
        dirty = true;
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Each search-field value of every live track is cleaned and split on spaces, and each word
     * maps to a bitmap of the track indices that contain it.
     */
    synchronized void rebuild() {
        sort = buildSingleFieldIndices(store, INDEXFIELDS);
        Map<String, EWAHCompressedBitmap> all = new HashMap<String, EWAHCompressedBitmap>();
        BitSet tracks = store.getTracks();
        for (int i = tracks.nextSetBit(0); i >= 0; i = tracks.nextSetBit(i + 1)) {
            for (int j = 0; j < SEARCHFIELDS.length; j++) {
                String val = (String) store.get(i, SEARCHFIELDS[j]);
                if (val != null) {
                    val = NormalizingComparator.clean(val);
                    String values[] = val.split(" ");
                    for (int k = 0; k < values.length; k++) {
                        val = values[k];
                        EWAHCompressedBitmap bs = all.get(val);
                        if (bs == null) {
                            all.put(val, bs = new EWAHCompressedBitmap());
                        }
                        bs.set(i);
                    }
                }
            }
        }
        this.keys = all.keySet().toArray(new String[0]);
        Arrays.sort(keys); //required for the binary search in get()
        this.vals = new EWAHCompressedBitmap[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.vals[i] = all.get(keys[i]);
        }
        dirty = false;
    }

    /**
     * The query is cleaned the same way as the indexed values so that its words line up with the
     * keys.
     */
    public synchronized BitSet getFilteredTracks(String value) {
        return get(NormalizingComparator.clean(value).split(" "));
    }

    /**
     * Each search word acts as a prefix. The bitmaps of all keys that start with it are ORed, and
     * the results for different words are ANDed. For example, "beat abb" keeps the tracks that
     * have a word starting with "beat" and also one starting with "abb".
     */
    private BitSet get(String searchkeys[]) {
        EWAHCompressedBitmap bs = null;
        for (int i = 0; i < searchkeys.length; i++) {
            String searchkey = searchkeys[i];
            int ix = Arrays.binarySearch(keys, searchkey);
            if (ix < 0) {
                // When the word is not found, -ix-1 is the insertion point, the first key greater
                // than searchkey, which is where any keys with that prefix begin.
                ix = -ix - 1;
            }
            EWAHCompressedBitmap bs2 = null;
            // Keys that share a prefix are contiguous in sorted order, so the scan stops at the
            // first key that lacks it.
            while (ix < keys.length && keys[ix].startsWith(searchkey)) {
                bs2 = bs2 == null ? vals[ix] : bs2.or(vals[ix]);
                ix++;
            }
            if (bs2 == null) {
                return EMPTY; //a search word without matches leaves nothing to intersect
            }
            bs = bs == null ? bs2 : bs.and(bs2);
        }
        if (bs == null) {
            return EMPTY;
        }
        BitSet result = new BitSet();
        for (int i : bs) {
            result.set(i);
        }
        return result;
    }

    /**
     * Builds the indices on first use. A name that is still unknown after lowercasing throws
     * IllegalStateException.
     */
    synchronized Comparator<Integer> getComparator(String key) {
        if (sort == null) {
            rebuild();
        }
        key = key.toLowerCase();
        Comparator<Integer> comp = map.get(key);
        if (comp == null) {
            throw new IllegalStateException("Unknown ordering " + key);
        }
        return comp;
    }

    /**
     * For each field, groups tracks by value in a TreeMap and gives each distinct value a rank
     * from 1 up in sorted order, stored at the track's index. Strings use the comparator with "the
     * " stripping and numbers last, so "The Beatles" and "beatles" share a rank. Rows are sized to
     * the highest live track index plus one.
     */
    private int[][] buildSingleFieldIndices(Store store, Field fields[]) {
        BitSet tracks = store.getTracks();
        int indices[][] = new int[fields.length][tracks.length()];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Comparator comparator = field.getType() == String.class ? new NormalizingComparator(true, true) : null;
            SortedMap<Object, List<Integer>> sorted = new TreeMap<Object, List<Integer>>(comparator);
            List<Integer> list;
            for (int j = tracks.nextSetBit(0); j >= 0; j = tracks.nextSetBit(j + 1)) {
                Object val = store.get(j, field);
                // A missing string counts as an empty value, so it still gets a rank. Other
                // missing values keep 0, which sorts before rank 1.
                if (val == null && field.getType() == String.class) {
                    val = "";
                }
                if (val != null) {
                    list = sorted.get(val);
                    if (list == null) {
                        sorted.put(val, list = new ArrayList<Integer>());
                    }
                    list.add(j);
                }
            }
            indices[i] = new int[tracks.length()];
            Iterator<List<Integer>> j;
            int p = 0;
            for (j = sorted.values().iterator(); j.hasNext();) {
                list = j.next();
                p++;
                for (int k = 0; k < list.size(); k++) {
                    indices[i][list.get(k)] = p;
                }
            }
        }
        return indices;
    }

    /**
     * Compares track indices by their ranks, field by field; the first rank that differs decides,
     * and reversefirst flips only the first field. For "-album", album ranks 3 and 5 give 5-3=2,
     * which puts the first track after the second.
     */
    private class SimpleComparator implements Comparator<Integer> {

        private final int fields[];
        private final boolean reversefirst;

        public SimpleComparator(Field fields[], boolean reversefirst) {
            this.fields = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                this.fields[i] = Arrays.asList(INDEXFIELDS).indexOf(fields[i]);
            }
            this.reversefirst = reversefirst;
        }

        public int compare(Integer t1, Integer t2) {

            int i1 = t1, i2 = t2;

            for (int i = 0; i < fields.length; i++) {
                int sortkeys[] = sort[fields[i]];
                if (sortkeys == null) {
                    continue;
                }
                // An index beyond the row ranks as 0, the same as a track with no value.
                int s1 = i1 < sortkeys.length ? sortkeys[i1] : 0;
                int s2 = i2 < sortkeys.length ? sortkeys[i2] : 0;
                if (s1 == s2) {
                    continue;
                }
                return ((i == 0) && reversefirst ? s2 - s1 : s1 - s2);
            }
            // Comparing the indices means two distinct tracks never compare equal.
            return i1 - i2; //stable sort
        }
    }
}

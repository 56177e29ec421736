/*
 * Runs the Store implementations, FileStore when simple and LuceneStore otherwise, through the
 * same merge, delete, sort and filter cases. open binds a new store to a file, so calling it again
 * on the same file shows what merge persisted. tracks builds a MemoryStore of pending track values
 * that merge applies to the store.
 */
package org.alreto.db.spi.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.alreto.db.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Store open(boolean simple, File file) {
        Store store = simple ? new FileStore() : new LuceneStore();
        store.setFile(file.getPath());
        return store;
    }

    /**
     * Each argument's position is its track index, and null leaves a gap; "Zulu/The Bravo/2" at
     * index 1 gives title Zulu, album The Bravo, track 2 and file "$/1.mp3".
     */
    private static MemoryStore tracks(String... titles) {
        MemoryStore store = new MemoryStore();
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == null) continue;
            String[] f = titles[i].split("/");
            store.set(i, Field.Title, f[0]);
            store.set(i, Field.File, "$/" + i + ".mp3");
            if (f.length > 1) store.set(i, Field.Album, f[1]);
            if (f.length > 2) store.set(i, Field.Track, Integer.valueOf(f[2]));
        }
        return store;
    }

    @Test
    public void fileStoreKeepsFalse() throws Exception {
        Store store = open(true, new File(folder.getRoot(), "lib"));
        MemoryStore m = tracks(null, "a", "b");
        m.set(1, Field.Compilation, Boolean.FALSE);
        m.set(2, Field.Compilation, Boolean.TRUE);
        store.merge(m);
        // A stored false comes back as the Boolean.FALSE constant, not dropped as absent.
        assertSame(Boolean.FALSE, store.get(1, Field.Compilation));
        assertSame(Boolean.TRUE, store.get(2, Field.Compilation));
    }

    @Test
    public void fileStoreMergePastGap() throws Exception {
        Store store = open(true, new File(folder.getRoot(), "lib"));
        store.merge(tracks(null, "a", "b"));
        // Indexes 3 and 4 never hold tracks, so after both merges the set is {1, 2, 5} with the
        // earlier tracks intact.
        store.merge(tracks(null, null, null, null, null, "e"));
        assertEquals("{1, 2, 5}", store.getTracks().toString());
        assertEquals("b", store.get(2, Field.Title));
        assertEquals("e", store.get(5, Field.Title));
    }

    @Test
    public void mergeWithDeletions() throws Exception {
        for (boolean simple : new boolean[] { true, false }) {
            File file = new File(folder.getRoot(), "lib" + simple);
            Store store = open(simple, file);
            store.merge(tracks(null, "a", "b", "c"));
            MemoryStore m = tracks(null, null, null, null, "d");
            // A deletion merged with a new track removes index 2 while adding 4.
            m.delete(2);
            store.merge(m);
            assertFalse(store.isDeleted(1));
            assertEquals("{1, 3, 4}", store.getTracks().toString());
            assertEquals("{1, 3, 4}", open(simple, file).getTracks().toString());
            assertEquals("d", open(simple, file).get(4, Field.Title));
            // a delete after a merge, before the next
            store.delete(1);
            // A direct delete takes effect at once, without another merge.
            assertTrue(store.isDeleted(1));
            assertEquals("{3, 4}", store.getTracks().toString());
        }
    }

    @Test
    public void firstFilterOnFreshFileStore() throws Exception {
        File file = new File(folder.getRoot(), "lib");
        open(true, file).merge(tracks(null, "alpha song", "beta song"));
        // The first filtered query on a freshly opened store matches "beta" against the title
        // "beta song", giving index 2.
        assertArrayEquals(new int[] { 2 }, open(true, file).getTracks("+album", "beta"));
    }

    @Test
    public void sortAndFilter() throws Exception {
        for (boolean simple : new boolean[] { true, false }) {
            Store store = open(simple, new File(folder.getRoot(), "lib" + simple));
            store.merge(tracks(null, "Zulu/The Bravo/2", "Alpha beta/Charlie/1", "Yankee/The Bravo/1", "Xray beta/Alpha/1"));
            // Album order skips a leading "The": Alpha (4), Bravo (3 then 1, by track 1 and 2),
            // Charlie (2).
            assertArrayEquals(new int[] { 4, 3, 1, 2 }, store.getTracks("+album", null));
            // Descending album order reverses the albums but keeps tracks within The Bravo
            // ascending: 3 before 1.
            assertArrayEquals(new int[] { 2, 3, 1, 4 }, store.getTracks("-album", null));
            assertArrayEquals(new int[] { 2, 4, 3, 1 }, store.getTracks("+title", null));
            assertArrayEquals(new int[] { 4, 2 }, store.getTracks("+album", "beta"));
            // Every filter word must match, so "beta xray" keeps only Xray beta.
            assertArrayEquals(new int[] { 4 }, store.getTracks("+album", "beta xray"));
            // repeated queries hold no more files open
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 50; i++) store.getTracks("+title", null);
            assertTrue(new File("/proc/self/fd").list().length < open + 10);
        }
    }
}

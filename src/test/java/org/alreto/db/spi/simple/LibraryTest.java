/*
 * Runs the simple database end to end: each test writes a config file into a temporary folder,
 * starts an AlreTo server from it through start, then polls until scanned or created tracks are
 * committed. The music root holds three copied MP3s, one under a hidden directory that the "skip"
 * setting keeps out of scans, so skipping tests expect two tracks. Calling start again quits the
 * running server first, so a restart on the same config and library file shows what was persisted.
 * Server events are gathered into a shared list that tests clear before the step they check.
 */
package org.alreto.db.spi.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.alreto.core.Listener;
import org.alreto.db.Database;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.ff.TrackReader;
import org.alreto.main.AlreTo;
import org.alreto.scanner.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Music root, created fresh for each test by setUp.
     */
    File root;
    /**
     * Server started by the latest start call; tearDown quits it.
     */
    AlreTo alreto;
    /**
     * Event names in arrival order, locked because the listener can add while a waiting test
     * reads.
     */
    final List<String> events = new ArrayList<String>();

    /** Copies a test MP3 under the music root. */
    File music(String name, String as) throws Exception {
        File file = new File(root, as);
        file.getParentFile().mkdirs();
        // Files.copy without options fails if the target exists, so callers must not copy over a
        // file already present.
        try (InputStream in = LibraryTest.class.getResourceAsStream("/mp3/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Starts a server whose database, and scanner when given, have these extra lines. */
    Database start(String name, String db, String scanner) throws Exception {
        // Quitting first keeps one server alive and lets the next one reload what the previous one
        // saved.
        if (alreto != null) alreto.quit();
        File conf = new File(folder.getRoot(), name);
        // The config is only written when missing, so a restart with null extras reuses the file,
        // including lines the server wrote back such as lastscan or playlists.
        if (!conf.exists()) {
            // Every config points its db at the same "lib" file in the temporary folder, so
            // servers started from different config names share one library; the scanner section
            // appears only when scanner text is given.
            Files.write(conf.toPath(), ("root = " + root + "\n\n[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = "
                + new File(folder.getRoot(), "lib") + "\n" + db + "\n"
                + (scanner == null ? "" : "[scanner]\nclass = org.alreto.scanner.Scanner\n" + scanner + "\n")).getBytes());
        }
        alreto = new AlreTo();
        alreto.addListener(new Listener() {
            public void handleEvent(String name, Map<?, ?> params) {
                synchronized (events) {
                    events.add(name);
                }
            }
        });
        alreto.loadConfiguration(conf);
        // The database is read from the first context; scan tests read the scanner from the
        // second.
        return alreto.contexts.get(0).getService(Database.class);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    /** Waits until the committed library holds this many tracks. */
    static void waitCommitted(final Database db, final int size) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Requiring no pending changes as well means the counted tracks are committed, not
                // just queued.
                return db.getTracks("+album", null).size() == size && !((DatabaseImpl)db).hasPending();
            }
        });
    }

    String conf(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
    }

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("music");
        music("tagged.mp3", "a/tagged.mp3");
        music("loud.mp3", "a/loud.mp3");
        // Under a dot directory, so "skip = /\\." leaves it out.
        music("quiet.mp3", ".hidden/quiet.mp3");
    }

    @After
    public void tearDown() {
        if (alreto != null) alreto.quit();
    }

    @Test
    public void scanKeepsLibraryAcrossRestarts() throws Exception {
        // Runs the whole scenario with the default store and with storetype = simple.
        for (String store : new String[] { "", "storetype = simple" }) {
            // Clears the previous pass: both configs and the library directory, so the scan starts
            // from an empty library.
            new File(folder.getRoot(), "scan.conf").delete();
            new File(folder.getRoot(), "db.conf").delete();
            for (File f : new File(folder.getRoot(), "lib").listFiles() == null ? new File[0] : new File(folder.getRoot(), "lib").listFiles()) f.delete();
            new File(folder.getRoot(), "lib").delete();
            // The previous pass deletes loud.mp3, and copying over an existing file would fail.
            if (!new File(root, "a/loud.mp3").exists()) music("loud.mp3", "a/loud.mp3");

            final Database db = start("scan.conf", store, "skip = /\\.");
            waitCommitted(db, 2);
            // The scanner writes its lastscan time back into its own config.
            assertTrue(conf("scan.conf").contains("\nlastscan = "));
            Track tagged = db.getTracks("+title", "sine").get(0);
            // Paths are stored relative to the music root, written with a leading "$".
            assertEquals("$/a/tagged.mp3", tagged.get(Field.File));
            assertEquals(2, db.getPlaylist("*").getTracks().size());

            final Scanner scanner = alreto.contexts.get(1).getService(Scanner.class);
            Integer added = tagged.get(Field.Added);
            events.clear();
            // After a forced rescan the same file must keep its index and Added value rather than
            // becoming a new track.
            scanner.rescan(0);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (events) {
                        return events.contains("completed");
                    }
                }
            });
            waitCommitted(db, 2);
            assertEquals(tagged.getIndex(), db.getTracks("+title", "sine").get(0).getIndex());
            assertEquals(added, db.getTracks("+title", "sine").get(0).get(Field.Added));

            // A server with no scanner reloads the two committed tracks from the library file.
            assertEquals(2, start("db.conf", store, null).size());
            new File(root, "a/loud.mp3").delete();
            // The scanning server drops the deleted file, and the following database-only restart
            // sees one track.
            waitCommitted(start("scan.conf", store, null), 1);
            assertEquals(1, start("db.conf", store, null).size());
        }
    }

    @Test
    public void quickScanAndAutocommit() throws Exception {
        // Modified 100 s ago while lastscan is 50 s ago, so the quick scan treats tagged.mp3 as
        // unchanged and never adds it; only loud and quiet appear, quiet included because no skip
        // is set.
        new File(root, "a/tagged.mp3").setLastModified(System.currentTimeMillis() - 100000);
        Database db = start("quick.conf", "autocommit = 1", "scantype = quick\nlastscan = " + (System.currentTimeMillis() - 50000));
        waitCommitted(db, 2);
        assertEquals(2, db.getTracks("+album", "loud").size() + db.getTracks("+album", "quiet").size());
        assertTrue(db.getTracks("+title", "sine").isEmpty());

        FieldMap map = new FieldMap();
        map.put(Field.File, "$/x.mp3");
        map.put(Field.Title, "X");
        // With autocommit = 1 the new track is committed without a commit call, giving three.
        db.create(map);
        waitCommitted(db, 3);
    }

    @Test
    public void playlists() throws Exception {
        // Rock is a smart playlist from a query; First is a manual playlist holding track index 1.
        Database db = start("pl.conf", "playlist.Rock = Genre = \"Rock\"\nplaylist.First = [1]", "skip = /\\.");
        waitCommitted(db, 2);
        List<Track> rock = db.getPlaylist("Rock").getTracks();
        assertEquals(1, rock.size());
        assertEquals("Sine Song", rock.get(0).get(Field.Title));

        ManualPlaylist mine = db.createManualPlaylist();
        mine.addAll(db.getPlaylist("*").sort("+title", null));
        // Inserting at 0 and removing at 0 returns the same track and leaves the sorted order
        // intact.
        mine.add(rock.get(0), 0);
        assertEquals(rock.get(0), mine.remove(0));
        db.putPlaylist("Mine", mine);
        db.putPlaylist("Empty", db.createManualPlaylist());
        db.putPlaylist("Old", db.createSmartPlaylist("Year > '2000'"));
        // Putting null removes the playlist, so Old must not appear in the saved config.
        db.putPlaylist("Old", null);
        List<Track> sorted = mine.getTracks();
        assertEquals("Sine Song", sorted.get(1).get(Field.Title));
        String conf = conf("pl.conf");
        // Manual playlists are saved to the config as their track indexes in order.
        assertTrue(conf, conf.contains("\nplaylist.Mine = [" + sorted.get(0).getIndex() + "," + sorted.get(1).getIndex() + "]\n"));
        assertTrue(conf, conf.contains("\nplaylist.Empty = []\n") && !conf.contains("playlist.Old"));

        // Restarting reads the playlists back from pl.conf with their kinds and contents.
        db = start("pl.conf", null, null);
        assertTrue(db.getPlaylist("Empty") instanceof ManualPlaylist);
        assertEquals(0, db.getPlaylist("Empty").size());
        assertTrue(db.getPlaylist("Rock") instanceof SmartPlaylist);
        assertEquals(2, db.getPlaylist("Mine").size());
        assertEquals(1, db.getPlaylist("First").size());
        Playlist filtered = db.getPlaylist("*").sort("+title", "sine");
        assertEquals(1, filtered.size());
    }

    @Test
    public void updateWritesFileAndDatabase() throws Exception {
        final Database db = start("up.conf", "", "skip = /\\.");
        waitCommitted(db, 2);
        final Track track = db.getTracks("+title", "sine").get(0);
        FieldMap changes = new FieldMap();
        changes.put(Field.Title, "Changed");
        events.clear();
        track.update(changes);
        // The trackEdit event is already recorded when update returns.
        assertTrue(events.contains("trackEdit"));
        changes = new FieldMap();
        changes.put(Field.Album, "Changed Album");
        track.update(changes);
        // The tag file is rewritten at once, and the artist tag left out of the changes is kept.
        assertEquals("Changed", TrackReader.getTrackReader("mp3").read(track.getFile()).get(Field.Title));
        assertEquals("Test Artist", TrackReader.getTrackReader("mp3").read(track.getFile()).get(Field.Artist));
        int revision = db.getRevision();
        // The database shows both edits only after commit, which also moves the revision.
        db.commit();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Changed".equals(db.getTrack(track.getIndex()).get(Field.Title)) && !((DatabaseImpl)db).hasPending()
                    && "Changed Album".equals(db.getTrack(track.getIndex()).get(Field.Album));
            }
        });
        assertNotEquals(revision, db.getRevision());
    }

    @Test
    public void revisionMovesOnCommitAfterPlaylistSaves() throws Exception {
        final Database db = start("rev.conf", "", null);
        for (int i = 0; i < 3; i++) db.putPlaylist("P" + i, db.createManualPlaylist());
        // Taken after the playlist saves, so only the commit below should move it.
        final int revision = db.getRevision();
        // A sorted view of "*" taken while empty; later it shows the committed track.
        Playlist sorted = db.getPlaylist("*").sort("+title", null);
        assertEquals(0, sorted.size());
        FieldMap map = new FieldMap();
        map.put(Field.File, "$/x.mp3");
        map.put(Field.Title, "X");
        // Creating the same File twice returns the same index, so only one track is added.
        assertEquals(db.create(map).getIndex(), db.create(map).getIndex());
        db.commit();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return db.getRevision() > revision && !((DatabaseImpl)db).hasPending();
            }
        });
        assertEquals(1, db.size());
        assertEquals(1, sorted.size());
        // A create after the commit is discarded by abort, leaving one track.
        map.put(Field.File, "$/y.mp3");
        db.create(map);
        ((DatabaseImpl)db).abort();
        assertEquals(1, db.size());
    }

    @Test
    public void normalizingComparatorMain() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            NormalizingComparator.main(new String[] { "The Zoo", "Bananas", "apple", "Banana!" });
        } finally {
            System.setOut(old);
        }
        // Output is each argument quoted, one per line, in sorted order; lowercase "apple" comes
        // before "Banana!".
        assertEquals("\"apple\"\n\"Banana!\"\n\"Bananas\"\n\"The Zoo\"\n", out.toString());
        assertFalse(out.toString().isEmpty());
    }
}

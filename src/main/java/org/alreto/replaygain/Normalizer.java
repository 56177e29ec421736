package org.alreto.replaygain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sound.sampled.AudioInputStream;

import org.alreto.core.util.FileUtils;
import org.alreto.ff.TrackReader;

/**
 * Analyses the loudness of files in worker threads, one for each core, and keeps the analyses in
 * an optional database file so that a file is not decoded twice.
 */
public class Normalizer {

    /**
     * The pool's threads are not daemons, so the JVM keeps running until shutdown is called.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Keyed by the File as given, so getGain must be asked with an equal File. The database is
     * keyed by absolute path instead.
     */
    private final Map<File, Future<GainAnalysis>> queued = new ConcurrentHashMap<File, Future<GainAnalysis>>();
    private Map<String, GainAnalysis> database = new ConcurrentHashMap<String, GainAnalysis>();
    private File databasefile;
    private PrintStream out = System.out;
    private boolean debug;

    public void setDebug(PrintStream out, boolean debug) {
        this.out = out;
        this.debug = debug;
    }

    /**
     * Use a database file, and read the analyses it holds.
     */
    @SuppressWarnings("unchecked")
    public void setDatabase(File file) {
        // When the file exists, the map is replaced, and analyses stored before this call are
        // dropped.
        databasefile = file;
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    database = new ConcurrentHashMap<String, GainAnalysis>((Map<String, GainAnalysis>)in.readObject());
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // On a read failure, databasefile stays set and the old map is kept.
                throw new IllegalArgumentException("Can't read \"" + file + "\"", e);
            }
        }
    }

    public void saveDatabase() throws IOException {
        if (databasefile != null) {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(databasefile));
            try {
                // Writes a snapshot of the entries at this moment as a plain HashMap. setDatabase
                // accepts any Map.
                out.writeObject(new java.util.HashMap<String, GainAnalysis>(database));
            } finally {
                out.close();
            }
        }
    }

    public void remove(File file) throws IOException {
        // Only the stored analysis is dropped; a future already held in queued is kept.
        database.remove(FileUtils.getAbsoluteFile(file).getPath());
    }

    /**
     * Queue a file for analysis. A file relative to the root is resolved here, on the calling
     * thread, because the root belongs to that thread.
     */
    public void enqueue(File file) throws IOException {
        final File absfile = FileUtils.getAbsoluteFile(file);
        // Queuing an equal File again replaces its future, and the earlier task still runs.
        queued.put(file, executor.submit(new Callable<GainAnalysis>() {
            public GainAnalysis call() throws Exception {
                String key = absfile.getPath();
                GainAnalysis analysis = database.get(key);
                // A stored analysis skips decoding. Lookup is by absolute path, so two relative
                // names of one file share one analysis.
                if (analysis == null) {
                    TrackReader reader = TrackReader.getTrackReader(absfile);
                    if (reader == null) {
                        // This failure reaches the caller only as null from getGain.
                        throw new IOException("No reader for \"" + absfile + "\"");
                    }
                    AudioInputStream in = reader.getAudioInputStream(absfile);
                    try {
                        analysis = new GainAnalysis(in);
                    } finally {
                        in.close();
                    }
                    database.put(key, analysis);
                    if (debug) {
                        out.println("debug: analysed \"" + absfile + "\"");
                    }
                }
                return analysis;
            }
        }));
    }

    /**
     * Wait until every queued analysis has ended.
     *
     * @return false if the wait was interrupted.
     */
    public boolean waitForCompletion() {
        // The map's iterator is weakly consistent, so files queued during the wait may not be
        // waited for.
        for (Iterator<Future<GainAnalysis>> i = queued.values().iterator(); i.hasNext();) {
            try {
                i.next().get();
            } catch (InterruptedException e) {
                return false;
            } catch (Exception e) {
                // a failed analysis is reported by getGain
            }
        }
        return true;
    }

    public void shutdown() {
        // Tasks already queued still run, but no new ones are accepted.
        executor.shutdown();
    }

    /**
     * Get the analysis of a queued file, or null if it failed.
     */
    public GainAnalysis getGain(File file) {
        Future<GainAnalysis> future = queued.get(file);
        try {
            // Blocks until the analysis ends. A file never queued gives null.
            return future == null ? null : future.get();
        } catch (Exception e) {
            if (debug) {
                out.println("debug: analysis of \"" + file + "\" failed: " + e.getCause());
            }
            return null;
        }
    }
}

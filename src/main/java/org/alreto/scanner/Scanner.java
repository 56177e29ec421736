/*
 * Runs a background thread at minimum priority that repeatedly walks the directory tree under the
 * global "root" property and passes the fields of new or modified music files to the database
 * service. startService reads the configuration and starts the thread. run then loops until
 * stopService sets the cancel flag, sleeping between scans for "rescan" seconds, or until rescan
 * or stopService interrupts the sleep. A full scan first collects the stored file names of known
 * tracks and marks tracks whose file no longer exists; the marked tracks that findChanged did not
 * recreate are deleted before the commit. After each completed scan the lastscan timestamp is
 * saved back as a property.
 */
package org.alreto.scanner;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.alreto.core.ControlMethod;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.db.Database;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.Track;
import org.alreto.ff.TrackReader;

/**
 *  The alreTo scanner scans directories for music files and adds them
 *  to the alreTo database.
 *
 */
public class Scanner implements Service, Runnable {

    private ServiceContext context;
    private File     root;
    private String   rootpath;
    /**
     * Volatile because stopService sets it on another thread while the scan thread reads it
     * between files and between scans.
     */
    private volatile boolean cancelled;
    private boolean  fullscan;
    /**
     * Seconds to sleep between scans; 0 means sleep until interrupted.
     */
    private int      rescan;
    /**
     * Milliseconds timestamp; files modified after it are re-read even in a quick scan.
     */
    private long     lastscan;
    private Thread   thread;
    /**
     * Matched against the "$"-relative file name; null when unset or unparsable, so nothing is
     * skipped.
     */
    private Pattern  skip;
    
    public void  startService(ServiceContext context) {
        this.context = context;
        // A non-numeric value throws NumberFormatException out of startService before the thread
        // is started.
        rescan       = context.getProperty("rescan")==null ? 0 : Integer.parseInt(context.getProperty("rescan"));
        // Any scantype other than "quick", including none, selects a full scan.
        fullscan     = !"quick".equals(context.getProperty("scantype"));

        if (context.getProperty("lastscan")!=null)
        	lastscan = Long.parseLong(context.getProperty("lastscan"));
        
        if (context.getProperty("skip")!=null) {
        	try {
        		skip = Pattern.compile(context.getProperty("skip"));
        	} catch (Exception e) {
				// A bad pattern only warns, leaving skip null.
				context.warn("Can't parse \"skip\" of \"" + context.getProperty("skip") + "\"", e);
        	}
        }
        
        try {
            // Canonical so that rootpath is a prefix of the canonical file paths that findChanged
            // builds.
            root = new File(context.getGlobalProperty("root")).getCanonicalFile();
            rootpath = root.getCanonicalPath();
            
            if (!root.canRead() || !root.isDirectory())
                throw new IOException("Cannot read root directory \"" + root + "\"");

        } catch (IOException e) {
            // Failing here stops startService before the scan thread exists.
            throw new RuntimeException(e);
        }

        thread = new Thread(this, "alreTo-" + context.getServiceName());
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void  stopService(ServiceContext context) {
        // The flag is set before the interrupt so that a woken sleep sees it and the loop exits;
        // join waits for the running scan to notice it.
        cancelled=true;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    public ServiceContext getContext() {
        return context;
    }
    
	@ControlMethod(params = { }, help = "Rescan for Tracks changed since the last scan")
    public synchronized void rescan() {
        // Wakes the scan thread from its sleep so the next scan starts at once.
        thread.interrupt();
    }

	@ControlMethod(params = { "timestamp" }, help = "Rescan for Tracks changed since the specified timestamp")
    public synchronized void rescan(long lastscan) {
        // The next scan re-reads every file modified after this timestamp.
        this.lastscan = lastscan;
        thread.interrupt();
    }

    public File getRoot() {
        return root;
    }

	@ControlMethod(params = { }, help = "Return the timestamp of the last scan")
	public long getLastScan() {
        return lastscan;
    }
    
    public void run() {
    	Database db = context.getService(Database.class);
    	
        while  (!cancelled) {
	        try {
		        Collection<Track>   all = db.getTracks();
		        // Taken before the walk so a file modified during the scan is newer than the saved
		        // timestamp and is read again next time.
		        long newlast = System.currentTimeMillis();
		        long oldlast = lastscan;
		        
		        Set<String> filenames = null;
		        Collection<Track>   removed = null;
		        
		        context.info("Scan started: lastscan=" + new Date(lastscan) + " full=" + fullscan + " root=" + root);
		
		        if (fullscan) {
		        	filenames = new HashSet<String>(db.size());
		        	removed   = new HashSet<Track>();
		        	
			        for (Iterator<Track> i=all.iterator(); !cancelled && i.hasNext(); ) {
			            Track track  = i.next();
			            File  file = track.getFile();
			            
			            if (!file.exists()) {
			            	removed.add(track);
			            	continue;
			            }

			            // Holds the relative name that findChanged stores in the File field, so
			            // contains() there recognises known files.
			            filenames.add(track.get(Field.File));
			        }
		        }
		        
		        // In a quick scan removed and filenames are both null, so only the modification
		        // time selects files.
		        findChanged(root, removed, filenames);
		        
		        filenames = null;
		        
		        // A cancelled scan deletes nothing, does not commit and leaves lastscan unchanged.
		        if (cancelled) {
		            context.info("Scan cancelled");	        	
		        } else {
		            context.info("Scan completed");
		            
                    if (removed!=null) {
                    	for (Iterator<Track> iter = removed.iterator(); iter.hasNext(); ) {
                    		iter.next().delete();
                    	}
                    }
		            
		            db.commit();

		            context.fireEvent("completed", null);
		            	
		            // lastscan only advances after a completed scan has been committed, and keeps a
		            // timestamp that rescan asked for during the scan.
		            if (lastscan == oldlast) lastscan = newlast;
		            context.putProperty("lastscan", Long.toString(lastscan));
		        }

	        } catch (IOException e) {
	            // After a failure lastscan is not advanced, so the next scan covers the same
	            // window again.
	            context.warn("Scan failed", e);
	        }

	        try {
	            // For example, rescan=300 sleeps 300000 ms; Integer.MAX_VALUE ms is about 24.8
	            // days, so in effect this waits for an interrupt.
	            Thread.sleep(rescan==0 ? Integer.MAX_VALUE : rescan * 1000);
	        } catch (InterruptedException e) {
	        }
        }
    }
    
    /**
     * Creates or updates the track from the fields; taking it out of removed keeps a track that
     * has a readable file from being deleted.
     */
    private void addChanged(FieldMap fields, Collection<Track> removed) {
        Database db = context.getService(Database.class);
        
        Track track = db.create(fields);

        if (removed!=null) {
        	removed.remove(track);
        }
    }
    
    private void findChanged(File file, Collection<Track> removed, Set<String> filenames) throws IOException {
    	// An unreadable directory is skipped together with its whole subtree.
    	if (cancelled || !file.canRead()) {
    		return;
    	}
    	
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            for (int i=0;i<files.length;i++) {
                findChanged(files[i], removed, filenames);
            }
            
        } else {
            // For example, with root /music the file /music/a/b.mp3 becomes "$/a/b.mp3"; files
            // outside the root keep their absolute path.
            String filename = file.getCanonicalPath();

            if (filename.startsWith(rootpath)) {
            	filename = "$" + filename.substring(rootpath.length());
            }

            // A file is read when it is not skipped and either was not known at the start of a
            // full scan or is newer than lastscan.
            if ( (skip==null || !skip.matcher(filename).find()) &&
        		 ((filenames!=null && !filenames.contains(filename)) || file.lastModified() > lastscan)) {
                try {
                    TrackReader trackreader = TrackReader.getTrackReader(context, file);

                    // A null reader means the file type is not handled, so the file is ignored.
                    if (trackreader != null) {
                        FieldMap fields = trackreader.read(file);
                        fields.put(Field.File, filename);
                        // The database needs a Title, so an untagged file is named after itself.
                        if (!fields.containsKey(Field.Title)) {
                            fields.put(Field.Title, file.getName());
                        }
                        addChanged(fields, removed);
                    }
                    
                } catch (IOException e) {
                    // A failure to read one file is logged and the scan goes on.
                    context.warn("Exception reading " + file, e);
                }
            }
        }
    }

	public Map<String, Object> reportState() {
		return null;
	}
}

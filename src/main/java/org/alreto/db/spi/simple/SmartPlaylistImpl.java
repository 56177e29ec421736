/*
 * Presents the database tracks that a TrackMatcher query accepts as a playlist. getTracks runs
 * every database track through the matcher and caches the unmodifiable result until the database
 * revision rises. sort builds views per sort/filter pair that ask the database for an ordered,
 * filtered list and keep only the matching tracks. setQuery resets both caches and bumps the query
 * revision, and the methods that touch the outer caches synchronize on the playlist.
 */
package org.alreto.db.spi.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.db.TrackMatcher;

/**
 * This is a playlist backed by a search-query
 */
public class SmartPlaylistImpl implements SmartPlaylist {

    private final DatabaseImpl db;
    private TrackMatcher matcher;
    private transient List<Track> tracklist;
    private transient Map<String, Playlist> cache = new HashMap<String, Playlist>();
    /**
     * The database revision seen when tracklist was last built; getTracks compares against it.
     */
    private transient int lastdbrevision;
    private transient int revision;
    private transient int uniqueid;
    private transient String name;

    SmartPlaylistImpl(DatabaseImpl db, int uniqueid, String filter) {
        this.db = db;
        this.uniqueid = uniqueid;
        matcher = new TrackMatcher(filter);
    }

    /**
     * Drops the plain list and every cached sorted view so that nothing built under the old query
     * is reused. When the playlist is named, it stores itself in the database again under that
     * name.
     */
    public synchronized void setQuery(String query) {
        this.matcher = new TrackMatcher(query);
        cache.clear();
        tracklist = null;
        revision++;
        if (name != null) {
            db.putPlaylist(name, this);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getUniqueID() {
        return uniqueid;
    }

    /**
     * Packs the last database revision seen into the upper bits and the query revision into the
     * low eight: database revision 3 and revision 2 give 3*256+2=770.
     */
    public int getRevision() {
        return (lastdbrevision << 8) + revision;
    }

    /**
     * Identity follows the matcher alone, so two playlists with equal queries are equal whatever
     * their ids or names.
     */
    @Override
    public int hashCode() {
        return matcher.hashCode();
    }

    public boolean hasTrack(Track track) {
        return matcher.matches(track);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SmartPlaylistImpl ? ((SmartPlaylistImpl) o).matcher.equals(matcher) : false;
    }

    @Override
    public String toString() {
        return matcher.toString();
    }

    public String getQuery() {
        return matcher.getFilter();
    }

    public synchronized List<Track> getTracks() {
        // A newer database revision invalidates the sorted views as well as the plain list.
        if (db.getRevision() > lastdbrevision) {
            cache.clear();
            tracklist = null;
        }
        if (tracklist == null) {
            lastdbrevision = db.getRevision();
            Collection<Track> alltracks = db.getTracks();
            List<Track> worklist = new ArrayList<Track>();
            for (Iterator<Track> i = alltracks.iterator(); i.hasNext();) {
                Track track = i.next();
                if (hasTrack(track)) {
                    worklist.add(track);
                }
            }
            tracklist = Collections.unmodifiableList(worklist);
        }
        return tracklist;
    }

    /**
     * Results are cached per sort/filter pair. Each cached view rebuilds its list once the
     * database revision moves; getTracks() on this playlist and setQuery clear the cache.
     */
    public synchronized Playlist sort(final String sort, final String filter) {
        String key = sort + "/" + filter;
        Playlist pl = cache.get(key);
        if (pl == null) {
            // Each view remembers the database revision it was loaded at and reloads when that
            // changes. The database applies sort and filter, then this playlist's matcher filters
            // the result unless it matches everything; the database order is kept either way.
            cache.put(key, pl = new Playlist() {

                List<Track> filteredlist;
                int revision;

                public synchronized List<Track> getTracks() {
                    if (filteredlist == null || revision != db.getRevision()) {
                        revision = db.getRevision();
                        List<Track> alltracks = db.getTracks(sort, filter);
                        if (matcher.isUniversal()) {
                            filteredlist = Collections.unmodifiableList(alltracks);
                        } else {
                            List<Track> worklist = new ArrayList<Track>();
                            for (int i = 0; i < alltracks.size(); i++) {
                                Track track = alltracks.get(i);
                                if (SmartPlaylistImpl.this.hasTrack(track)) {
                                    worklist.add(track);
                                }
                            }
                            filteredlist = Collections.unmodifiableList(worklist);
                        }
                    }
                    return filteredlist;
                }

                public int size() {
                    return getTracks().size();
                }

                public String getName() {
                    return SmartPlaylistImpl.this.getName();
                }

                public void setName(String name) {
                    SmartPlaylistImpl.this.setName(name);
                }

                public int getUniqueID() {
                    return uniqueid;
                }

                // Reports the database revision at the last load, not the outer packed revision.
                public int getRevision() {
                    return revision;
                }

                // Re-sorting goes back to the outer playlist, so the result carries only the new
                // sort and filter, not this view's.
                public Playlist sort(String sort, String filter) {
                    return SmartPlaylistImpl.this.sort(sort, filter);
                }

                @Override
                public String toString() {
                    return SmartPlaylistImpl.this.toString() + "(" + sort + "," + filter + ")";
                }

                // Views compare by identity only.
                @Override
                public boolean equals(Object o) {
                    return o == this;
                }
            });
        }
        return pl;
    }

    public int size() {
        return getTracks().size();
    }
}

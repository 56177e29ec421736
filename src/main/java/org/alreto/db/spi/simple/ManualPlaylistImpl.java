/*
 * Holds a user-ordered list of tracks for one playlist together with a revision counter. Every
 * change goes through touch(), which bumps the revision and, once the playlist has a name,
 * registers it with the database under that name. getTracks() prunes tracks the database no longer
 * contains whenever the database revision has moved on. sort() returns a lightweight view that
 * asks the database for a sorted, filtered list and keeps only tracks from this playlist.
 */
package org.alreto.db.spi.simple;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.alreto.db.ManualPlaylist;
import org.alreto.db.Playlist;
import org.alreto.db.Track;

public class ManualPlaylistImpl implements ManualPlaylist
{
    private final DatabaseImpl db;
    private String name;
    private final List<Track> tracks;
    private int revision;
    /**
     * Database revision seen by the last pruning in getTracks(); starts at 0, so the first call
     * after any database change prunes.
     */
    private int lastdbrevision;
    private int uniqueid;

    ManualPlaylistImpl(DatabaseImpl db,int uniqueid,List<Track> tracks)
    {
        this.db=db;
        this.uniqueid=uniqueid;
        this.tracks=tracks==null ? new ArrayList<Track>() : tracks;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getName()
    {
        return name;
    }

    public int getUniqueID()
    {
        return uniqueid;
    }

    public int getRevision()
    {
        return revision;
    }

    private void touch()
    {
        revision++;
        // An unnamed playlist only counts revisions and is not registered with the database.
        if (name!=null) db.putPlaylist(name,this);
    }

    public synchronized void addAll(Playlist playlist)
    {
        tracks.addAll(playlist.getTracks());
        touch();
    }

    public synchronized void mergeAll(Playlist playlist)
    {
        List<Track> newtracks=new ArrayList<Track>(playlist.getTracks());
        // Only tracks not already in this playlist are added: with [A,B] and an incoming [B,C],
        // just C is appended; the revision changes only if something was added.
        newtracks.removeAll(tracks);
        if (tracks.addAll(newtracks)) touch();
    }

    public synchronized void addAll(Playlist playlist, int index)
    {
        // Inserting at the end delegates to the appending form.
        if (index==tracks.size()) addAll(playlist);
        else
        {
            tracks.addAll(index,playlist.getTracks());
            touch();
        }
    }

    public synchronized void mergeAll(Playlist playlist, int index)
    {
        if (index==tracks.size()) mergeAll(playlist);
        else
        {
            List<Track> newtracks=new ArrayList<Track>(playlist.getTracks());
            newtracks.removeAll(tracks);
            if (tracks.addAll(index,newtracks)) touch();
        }
    }

    public synchronized void add(Track track)
    {
        add(track,size());
    }

    public synchronized void add(Track track, int index)
    {
        if (track==null) throw new NullPointerException("Track is null");
        if (index==tracks.size()) tracks.add(track);
        else tracks.add(index,track);
        touch();
    }

    public synchronized void clear()
    {
        tracks.clear();
        touch();
    }

    public synchronized Track remove(int index)
    {
        if (index<0 || index>=tracks.size()) throw new IllegalArgumentException("index "+index+" outside 0<=i<"+tracks.size());
        Track track=tracks.remove(index);
        touch();
        return track;
    }

    public synchronized boolean removeTrack(Track track)
    {
        if (tracks.remove(track))
        {
            touch();
            return true;
        }
        return false;
    }

    public synchronized void removeAll(Playlist playlist)
    {
        if (tracks.removeAll(playlist.getTracks())) touch();
    }

    public synchronized void removeAll(BitSet bitset)
    {
        if (bitset.cardinality()>0)
        {
            int diff=0;
            for(int i=bitset.nextSetBit(0);i>=0;i=bitset.nextSetBit(i+1))
            {
                // Bits are positions in ascending order, and each removal shifts later tracks left
                // by one: bits {1,3} on [A,B,C,D,E] remove index 1, then 3-1=2, leaving [A,C,E].
                tracks.remove(i-diff++);
            }
            touch();
        }
    }

    public synchronized List<Track> getTracks()
    {
        if (db.getRevision()>lastdbrevision)
        {
            lastdbrevision=db.getRevision();
            Collection<Track> alltracks=db.getTracks();
            // Pruning counts as a change to this playlist, but it does not call touch(), so the
            // database is not updated.
            if (tracks.retainAll(alltracks)) revision++;
        }
        // The returned list is a read-only view of the live list, so later changes to the playlist
        // show through it.
        return Collections.unmodifiableList(tracks);
    }

    @Override
    public String toString()
    {
        return "ManualPlaylist@"+Integer.toHexString(hashCode());
    }

    /**
     * The view is independent of later changes: its list is computed on the first getTracks() call
     * and cached, its revision is always 0, and it equals only itself.
     */
    public Playlist sort(final String sort, final String filter)
    {
        return new Playlist()
        {
            List<Track> filteredtracks;

            public synchronized List<Track> getTracks()
            {
                if (filteredtracks==null)
                {
                    filteredtracks=db.getTracks(sort,filter);
                    // The database supplies the sorted and filtered order and the playlist
                    // supplies membership; locking the outer playlist keeps the list steady while
                    // it is read.
                    synchronized (ManualPlaylistImpl.this) { filteredtracks.retainAll(tracks); }
                    filteredtracks=Collections.unmodifiableList(filteredtracks);
                }
                return filteredtracks;
            }
            public String getName()
            {
                return ManualPlaylistImpl.this.getName();
            }
            public void setName(String name)
            {
                ManualPlaylistImpl.this.setName(name);
            }
            public int getUniqueID()
            {
                return uniqueid;
            }
            public int getRevision()
            {
                return 0;
            }
            public int size()
            {
                return getTracks().size();
            }
            public Playlist sort(String sort,String filter)
            {
                return ManualPlaylistImpl.this.sort(sort,filter);
            }

            @Override public String toString()
            {
                return ManualPlaylistImpl.this.toString()+"{"+sort+","+filter+"}";
            }

            @Override public boolean equals(Object o)
            {
                return o==this;
            }
        };
    }

    public int size()
    {
        return getTracks().size();
    }
}

/*
 * Implements the track database service. Committed track data lives in a Store, which is
 * file-based when the storetype property is "simple" and Lucene-based otherwise. Every track
 * change first goes into a pending MemoryStore, which commit merges on a background thread and
 * abort discards. Field reads check the pending store before the committed one, and a lazily built
 * index-to-TrackImpl map plus a matcher-key map let create reuse the index of a track that already
 * exists. Track data is guarded by one read-write lock and the named playlists by another.
 * Playlists are kept in the service properties as either a bracketed index list or a smart query,
 * loaded in startService and written back by savePlaylists.
 */
package org.alreto.db.spi.simple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.db.AbstractField;
import org.alreto.db.Database;
import org.alreto.db.DerivedField;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Matcher;
import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.ff.TrackReader;
import org.alreto.ff.TrackWriter;

public class DatabaseImpl implements Database,Service
{
    private ServiceContext context;
    
    /**
     * Pending track changes since the last commit or abort; null while nothing is pending.
     */
    private MemoryStore tempstore;
    private Store store;
    /**
     * Maps each track's matcher key to its Track; built on the first create so that a re-created
     * track can be found again.
     */
    private Map<Object,Track> inverse;
    private Matcher matcher;
    /**
     * Number of pending tracks that triggers an automatic commit inside create; 0 turns that off.
     */
    private int autocommit;
    private int revision;
    /**
     * Highest track index known. loadTracks raises it to the largest stored index and create
     * pre-increments it, so with stored indices 0, 3 and 7 the next new track gets 8, and with an
     * empty store the first gets 1.
     */
    private int max;
    /**
     * Playlists by name in insertion order; a null value marks a name whose removal savePlaylists
     * has not yet written out.
     */
    private Map<String,PlaylistVersion> playlists;
    /**
     * Volatile because loadTracks tests it for null outside any lock before building it under the
     * monitor.
     */
    private volatile Map<Integer,Track> tracks;
    private Random random;
    
    /**
     * Guards the track maps, tempstore and store; pllock separately guards the playlists map.
     */
    private ReentrantReadWriteLock dblock=new ReentrantReadWriteLock();
    private ReentrantReadWriteLock   pllock=new ReentrantReadWriteLock();
    
    /**
     * Cached playlist returned for the name "*", created on first request.
     */
    private SmartPlaylist ALL;
    
    /**
     * startService must run before any other call, since it creates the store, matcher and
     * playlist map that every other method uses.
     */
    public void startService(ServiceContext context)
    {
        this.context=context;
        random=new Random();
        playlists=new LinkedHashMap<String,PlaylistVersion>();

        store="simple".equals(context.getProperty("storetype"))?new FileStore():new LuceneStore();
        matcher=new FilenameMatcher();
        
        try
        {
            this.store.setFile(context.getProperty("file"));
            
            try
            {
                // A missing or non-numeric property makes parseInt throw, which selects the
                // default of 1000.
                this.autocommit=Integer.parseInt(context.getProperty("autocommit"));
            }
            catch (Exception e)
            {
                this.autocommit=1000;
            }

            String[] propertynames=context.getPropertyNames();
            for (int i=0;i<propertynames.length;i++)
            {
                if (propertynames[i].startsWith("playlist."))
                {
                    String name=propertynames[i].substring(9);
                    String value=context.getProperty(propertynames[i]);
                    // A bracketed value is a manual playlist of track indices: "[]" gives no
                    // tracks, and "[3,12]" gives tracks 3 and 12. Indices with no track are
                    // dropped, and any other value is taken whole as a smart query.
                    if ((value.charAt(0)=='[') && (value.charAt(value.length()-1)==']'))
                    {
                        String[] s=value.length()==2?new String[0]:value.substring(1,value.length()-1).split(",");
                        List<Track> tracks=new ArrayList<Track>(s.length);
                        for (int j=0;j<s.length;j++)
                        {
                            Track track=getTrack(Integer.parseInt(s[j]));
                            if (track!=null) tracks.add(track);
                        }
                        // Masking with 0x7FFFFFFF clears the sign bit, so playlist ids are never
                        // negative.
                        ManualPlaylistImpl pl=new ManualPlaylistImpl(this,random.nextInt()&0x7FFFFFFF,tracks);
                        pl.setName(name);
                        playlists.put(name,new PlaylistVersion(pl));
                    }
                    else
                    {
                        SmartPlaylistImpl pl=new SmartPlaylistImpl(this,random.nextInt()&0x7FFFFFFF,value);
                        pl.setName(name);
                        playlists.put(name,new PlaylistVersion(pl));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric index in a manual list, surfaces as one
            // IllegalStateException.
            throw new IllegalStateException("Invalid properties",e);
        }
    }
    
    public void stopService(ServiceContext context)
    {
    }
    
    public ServiceContext getContext()
    {
        return context;
    }
    
    /**
     * Inserts or overwrites a track's fields in the pending store under the write lock and returns
     * the Track for its index.
     */
    public Track create(FieldMap map)
    {
        try
        {
            this.dblock.writeLock().lock();
            begin();
            if (inverse==null)
            {
                inverse=new HashMap<Object,Track>();
                // getTracks also runs loadTracks, which sets max from the store; this must happen
                // before max is incremented below, or new indices could collide with stored ones.
                Collection<Track> all=getTracks();   
                for (Iterator<Track> i=all.iterator();i.hasNext();)
                {
                    Track track=i.next();
                    Object key=matcher.getKey(track);
                    inverse.put(key,track);
                }
            }
            Object key=matcher.getKey(map);
            // A map whose matcher key equals an existing track's key reuses that track's index, so
            // its fields overwrite the old ones instead of adding a second track.
            Track oldtrack=inverse.get(key);
            int index;
            if (oldtrack==null)
            {
                index=++max;
            }
            else
            {
                index=oldtrack.getIndex();
            }
            // Only brand-new tracks get an Added stamp, in seconds since the epoch, and only if
            // the caller gave none. An existing track keeps the stamp it has.
            if ((oldtrack==null) && !map.containsKey(Field.Added))
            {
                map.put(Field.Added,(int)(System.currentTimeMillis()/1000));
            }
            else if ((oldtrack!=null) && !map.containsKey(Field.Added))
            {
                Integer added=oldtrack.get(Field.Added);
                if (added!=null) map.put(Field.Added,added);
            }
            for (Iterator<Map.Entry<Field<?>,Object>> i=map.entrySet().iterator();i.hasNext();)
            {
                Map.Entry<Field<?>,Object> e=i.next();
                tempstore.set(index,e.getKey(),e.getValue());
            }
            // commit starts a thread that blocks on the write lock held here, so the merge only
            // happens after create returns; the begin() below therefore finds tempstore still set.
            if ((autocommit!=0) && (tempstore.getTracks().cardinality()>=autocommit) && store.isValid())
            {
                commit();
                begin();
            }
            loadTracks();
            synchronized (tracks)
            {
                // A fresh TrackImpl replaces any earlier object for this index in both maps.
                TrackImpl track=new TrackImpl(index,this);
                tracks.put(index,track);
                inverse.put(key,track);
                return track;
            }
        }
        finally
        {
            this.dblock.writeLock().unlock();
        }
    }

    /**
     * Builds the index-to-track map once, then reuses it. Later changes update the map directly.
     * The read lock is taken before the monitor, the order of create, which holds the write lock.
     */
    private void loadTracks()
    {
        if (tracks==null) 
        {
            try
            {
                this.dblock.readLock().lock();
                synchronized (this)
                {
                    // A second check under the monitor, so that when two threads pass the null
                    // test only one builds the map.
                    if (tracks!=null) return;
                    // Iterates over a copy of the store's set of indices.
                    BitSet bs=(BitSet)store.getTracks().clone();
                    HashMap<Integer,Track> map=new HashMap<Integer,Track>(bs.size());
                    for (int i=bs.nextSetBit(0);i>=0;i=bs.nextSetBit(i+1))
                    {
                        map.put(i,new TrackImpl(i,this));
                        max=Math.max(max,i);
                    }
                    this.tracks=map;
                }
            }
            finally
            {
                this.dblock.readLock().unlock();
            }
        }
    }
    
    /**
     * Returns a snapshot: later creates and deletes do not change the returned collection.
     */
    public Collection<Track> getTracks()
    {
        loadTracks();
        synchronized (this.tracks)
        {
            return Collections.<Track>unmodifiableCollection(new HashSet<Track>(tracks.values()));
        }
    }
    
    /**
     * Sorting and filtering are done by the committed store, so tracks that exist only in
     * tempstore are not returned until committed. Indices no longer in the track map, such as
     * deleted ones, are skipped.
     */
    public List<Track> getTracks(String sort,String filter)
    {
        loadTracks();
        try
        {
            this.dblock.readLock().lock();
            int[] ixlist=store.getTracks(sort,filter);
            List<Track> filteredtracks=new ArrayList<Track>(ixlist.length);
            for (int i=0;i<ixlist.length;i++)
            {
                Track track=tracks.get(ixlist[i]);
                if (track!=null) 
                {
                    filteredtracks.add(track);
                }
            }
            return filteredtracks;
        }
        finally
        {
            this.dblock.readLock().unlock();
        }
    }

    public int getRevision()
    {
        // Playlist saves bump the local revision, and commits bump the store's revision. Their
        // sum gives callers one counter that moves on either change.
        return revision+store.getRevision();
    }

    public int size()
    {
        loadTracks();
        synchronized (this.tracks)
        {
            return tracks.size();
        }
    }
    
    /**
     * Returns null for an index with no track; getTracks is called only to make sure the map is
     * loaded.
     */
    public Track getTrack(int tracknumber)
    {
        try
        {
            this.dblock.readLock().lock();
            getTracks();
            return this.tracks.get(tracknumber);
        }
        finally
        {
            this.dblock.readLock().unlock();
        }
    }

    /**
     * Resolves a field by name. A derived field is computed from the Track object, and any other
     * field is read from the stores; an unknown name throws IllegalArgumentException.
     */
    Object getField(int track,String fieldname)
    {
        AbstractField field=Field.getByName(fieldname);
        if (field==null) throw new IllegalArgumentException("Unknown field \""+fieldname+"\"");
        if (field instanceof DerivedField)
        {
            return ((DerivedField)field).get(getTrack(track));
        }
        else
        {
            return getField(track,(Field<?>)field);
        }
    }
    
    @SuppressWarnings("unchecked")
    Object getField(int track,Field field)
    {
        Object val;
        // A track with pending changes is read entirely from tempstore, so updateTrack copies
        // every field there.
        if ((tempstore!=null) && tempstore.getTracks().get(track))
        {
            val=tempstore.get(track,field);
        }
        else
        {
            val=store.get(track,field);
        }
        // Title and File must be present for every track; a missing one throws an Error reporting
        // whether the track is pending and what the committed store holds.
        if ((val==null) && ((field==Field.Title) || (field==Field.File)))
        {
            throw new Error("track="+track+" ts="+(tempstore==null?null:tempstore.getTracks().get(track))+" s="+store.get(track,field));
        }
        return val;
    }
    
    /**
     * Returns the set of fields present for the track, choosing the pending or committed store by
     * the same rule as getField.
     */
    BitSet getFields(int track)
    {
        if ((tempstore!=null) && tempstore.getTracks().get(track))
        {
            return tempstore.getFields(track);
        }
        else
        {
            return store.getFields(track);
        }
    }
    
    /**
     * Records the deletion in the pending store and removes the track from the map at once, so
     * getTrack and the filtered lists stop returning it; the committed store still holds it until
     * commit merges tempstore.
     */
    void deleteTrack(int tracknumber)
    {
        try
        {
            this.dblock.writeLock().lock();
            begin();
            tempstore.delete(tracknumber);
            synchronized (this.tracks)
            {
                tracks.remove(tracknumber);
            }
        }
        finally
        {
            this.dblock.writeLock().unlock();
        }
    }
    
    /**
     * Lets a caller hold the read lock across several calls. Each true must be matched by a false
     * on the same thread, as the lock throws IllegalMonitorStateException when a thread releases a
     * read lock it does not hold.
     */
    public void lock(boolean hold)
    {
        if (hold)
        {
            this.dblock.readLock().lock();
        }
        else
        {
            this.dblock.readLock().unlock();
        }
    }
    
    /**
     * Returns at once. The merge runs on a new thread once it gets the write lock, and nothing
     * happens, with changes left pending, while the store is not valid.
     */
    public void commit()
    {
        if (store.isValid()) new Thread("alreTo-db-commit")
        {
            public void run()
            {
                try
                {
                    DatabaseImpl.this.dblock.writeLock().lock();
                    if (tempstore!=null)
                    {
                        // Only merges and fires "update" when the pending store's revision is
                        // non-zero; tempstore is dropped in either case.
                        if (tempstore.getRevision()!=0)
                        {
                            int num=tempstore.getTracks().cardinality();
                            context.info("Committing "+num+" tracks");
                            store.merge(tempstore);
                            context.fireEvent("update",null);
                        }
                        tempstore=null;
                    }
                    // Also saves any playlist whose revision changed since the last save.
                    savePlaylists(false,null);
                }
                catch (RuntimeException e)
                {
                    // Failures are printed and rethrown on the commit thread only; the caller of
                    // commit never sees them.
                    e.printStackTrace();
                    throw e;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                finally
                {
                    DatabaseImpl.this.dblock.writeLock().unlock();
                }
            }
        }.start();
    }
    
    public void abort()
    {
        try
        {
            this.dblock.writeLock().lock();
            // Drops all pending track changes, and the tracks created since the last commit.
            if ((tempstore!=null) && (tracks!=null)) synchronized (tracks)
            {
                BitSet bs=tempstore.getTracks();
                BitSet committed=store.getTracks();
                for (int i=bs.nextSetBit(0);i>=0;i=bs.nextSetBit(i+1))
                {
                    // Tracks that exist only in tempstore are forgotten in both maps. A committed
                    // track stays, and its pending field values vanish with tempstore.
                    if (!committed.get(i)) inverse.values().remove(tracks.remove(i));
                }
            }
            tempstore=null;
        }
        finally
        {
            this.dblock.writeLock().unlock();
        }
    }
    
    /**
     * Pending changes collect in one MemoryStore, created on the first change after a commit or
     * abort.
     */
    private void begin()
    {
        if (tempstore==null) tempstore=new MemoryStore();
    }

    /**
     * True from the first change until the commit thread finishes or abort runs.
     */
    public boolean hasPending()
    {
        return tempstore!=null;
    }
    
    public Playlist getPlaylist(String name)
    {
        if ("*".equals(name))
        {
            // "*" is never stored in the playlist map; it is a smart playlist with the query "*",
            // created without taking pllock.
            if (ALL==null) ALL=createSmartPlaylist("*");
            return ALL;
        }
        else
        {
            try
            {
                this.pllock.readLock().lock();
                PlaylistVersion dbp=playlists.get(name);
                // A name marked for removal maps to null and so returns null.
                return (dbp==null)?null:dbp.playlist;
            }
            finally
            {
                this.pllock.readLock().unlock();
            }
        }
    }

    public Collection<String> getPlaylists()
    {
        try
        {
            this.pllock.readLock().lock();
            List<String> names=new ArrayList<String>();
            names.addAll(playlists.keySet());
            names.remove(null);
            return names;
        }
        finally
        {
            this.pllock.readLock().unlock();
        }
    }
    
    /**
     * Registers, renames or removes a playlist under a name other than null or "*", and only for
     * the two playlist types this class creates. A null playlist removes the name.
     */
    public void putPlaylist(String name,Playlist playlist)
    {
        if ((name!=null) && !name.equals("*"))
        {
            if ((playlist!=null) && !(playlist instanceof ManualPlaylistImpl) && !(playlist instanceof SmartPlaylistImpl))
            {
                throw new IllegalArgumentException("Can't save this type of playlist: "+playlist.getClass().getName());
            }
            try
            {
                this.pllock.writeLock().lock();
                boolean statechanged=false;
                Collection<String> playlistnames=new LinkedHashSet<String>();
                if (playlist!=null)
                {
                    String oldname=playlist.getName();
                    PlaylistVersion pv=playlists.get(name);
                    // One name cannot hold two different playlists.
                    if ((pv!=null) && (pv.playlist!=playlist)) throw new IllegalArgumentException("Playlist \""+name+"\" already exists");
                    // A new playlist or a rename moves its PlaylistVersion from the old name,
                    // keeping the saved revision. Renaming "a" to "b" reports both names, so
                    // savePlaylists clears "playlist.a" and writes "playlist.b".
                    if ((oldname==null) || !name.equals(oldname))
                    {
                        statechanged=true;
                        pv=playlists.remove(oldname);
                        if (pv==null) pv=new PlaylistVersion(playlist);
                        playlists.put(name,pv);
                        playlist.setName(name);
                        if (oldname!=null) playlistnames.add(oldname);
                        playlistnames.add(name);                
                    }
                }
                else
                {
                    if (playlists.get(name)!=null)
                    {
                        // The null marker is removed from the map, and its property cleared, by
                        // savePlaylists below.
                        playlists.put(name,null);
                        statechanged=true;
                        playlistnames.add(name);
                    }
                }           
                // Called even when nothing was renamed, so content changes to an already
                // registered playlist are saved here too; pllock is reentrant, so the nested lock
                // is fine.
                savePlaylists(statechanged,playlistnames);
            }
            finally
            {
                this.pllock.writeLock().unlock();
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid playlist name "+name);
        }
    }
    
    /**
     * Writes the changes into the track's file first, so a failing TrackWriter throws before
     * anything is copied into the pending store. Tracks whose reader cannot write throw
     * IllegalStateException.
     */
    public void updateTrack(int tracknumber,FieldMap changes) throws IOException
    {
        try
        {
            this.dblock.writeLock().lock();
            begin();
            Track track=getTrack(tracknumber);
            TrackReader reader=TrackReader.getTrackReader(context,track.get(Field.Type));
            if (!(reader instanceof TrackWriter)) throw new IllegalStateException("Tracks of type \""+track.get(Field.Type)+"\" cannot be updated");
            context.info("Updating "+track.getFile()+" with "+changes);
            ((TrackWriter)reader).write(track,changes);
            // Every field is copied into tempstore, with the changed value first and the current
            // value, pending or committed, as fallback, so the pending copy holds the complete track.
            Store current=tempstore.getTracks().get(tracknumber)?tempstore:store;
            for (int i=0;i<Field.ALLFIELDS.length;i++)
            {
                Field<?> field=Field.ALLFIELDS[i];
                Object value=changes.get(field);
                if (value==null) value=current.get(tracknumber,field);
                if (value!=null)
                {
                    tempstore.set(tracknumber,field,value);
                }
            }
            context.fireEvent("update",null);
            context.fireEvent("trackEdit",new Object[]{"track",track});
        }
        finally
        {
            this.dblock.writeLock().unlock();
        }
    }
    
    
    /**
     * Pairs a playlist with the revision it had when last saved; savePlaylists compares the two to
     * find changed playlists.
     */
    private static final class PlaylistVersion
    {
        Playlist playlist;
        int revision;
        
        PlaylistVersion(Playlist playlist)
        {
            this.playlist=playlist;
            this.revision=0;
        }
        
        public String toString()
        {
            return "[v="+revision+" p="+playlist+"]";
        }
    }
    
    /**
     * Removes null markers, records each changed playlist's revision and, if anything changed,
     * writes one property per affected name and bumps the local revision. Names passed in are
     * written even when their revisions match.
     */
    private void savePlaylists(boolean statechanged,Collection<String> names)
    {
        try
        {
            this.pllock.writeLock().lock();
            if (names==null) names=new LinkedHashSet<String>();
            for (Iterator<Map.Entry<String,PlaylistVersion>> i=playlists.entrySet().iterator();i.hasNext();)
            {
                Map.Entry<String,PlaylistVersion> e=i.next();
                // A null value is a pending removal: it leaves the map here and its property is
                // set to null below.
                if (e.getValue()==null)
                {
                    statechanged=true;
                    names.add(e.getKey());
                    i.remove();
                }
                else if (e.getValue().revision!=e.getValue().playlist.getRevision())
                {
                    e.getValue().revision=e.getValue().playlist.getRevision();
                    statechanged=true;
                    names.add(e.getKey());
                }
            }
            if (statechanged)
            {
                for (Iterator<String> i=names.iterator();i.hasNext();)
                {
                    String name=i.next();
                    PlaylistVersion pv=playlists.get(name);
                    if (pv==null)
                    {
                        context.putProperty("playlist."+name,null);
                    }
                    else if (pv.playlist instanceof SmartPlaylist)
                    {
                        context.putProperty("playlist."+name,((SmartPlaylist)pv.playlist).getQuery());
                    }
                    else
                    {
                        // Writes the format startService parses: tracks 4 and 9 give "[4,9]", and
                        // no tracks give "[]".
                        List<Track> pltracks=pv.playlist.getTracks();
                        StringBuffer sb=new StringBuffer();
                        for (int j=0;j<pltracks.size();j++)
                        {
                            sb.append((j==0)?'[':',');
                            sb.append((pltracks.get(j)).getIndex());
                        }
                        sb.append(pltracks.isEmpty()?"[]":"]");
                        context.putProperty("playlist."+name,sb.toString());
                    }
                }
                // The counter moves once per save that changed something, however many names it
                // wrote.
                revision++;
                context.fireEvent("update",null);
                context.fireEvent("playlistEdit",new Object[]{"names",names});
            }
        }
        finally
        {
            this.pllock.writeLock().unlock();
        } 
    }

    public ManualPlaylist createManualPlaylist()
    {
        // New playlists get a random non-negative id and are not registered or saved until
        // putPlaylist.
        return new ManualPlaylistImpl(this,random.nextInt()&0x7FFFFFFF,null);
    }
    
    public SmartPlaylist createSmartPlaylist(String query)
    {
        return new SmartPlaylistImpl(this,random.nextInt()&0x7FFFFFFF,query);
    }
    
    /**
     * Reports the track count, the combined revision and, per registered playlist, its name, size,
     * revision, kind and query. Each playlist's entry is keyed by its unique id as a string.
     */
    public Map<String,Object> reportState()
    {
        Map<String,Object> map=new LinkedHashMap<String,Object>();
        map.put("size",size());
        map.put("revision",getRevision());
        Map<String,Map<String,Object>> playlists=new HashMap<String,Map<String,Object>>();
        for (Iterator<String> i=getPlaylists().iterator();i.hasNext();)
        {
            String name=i.next();
            Playlist pl=getPlaylist(name);
            int id=pl.getUniqueID();
            Map<String,Object> props=new LinkedHashMap<String,Object>();
            props.put("name",name);
            props.put("size",pl.size());
            props.put("revision",pl.getRevision());
            props.put("smart",(pl instanceof SmartPlaylist));
            if (pl instanceof SmartPlaylist) props.put("query",((SmartPlaylist)pl).getQuery());
            playlists.put(Integer.toString(id),props);
        }
        map.put("playlists",playlists);
        return map;
    }
}

/*
 * Presents a library, player or user playlist to DAAP clients as a list of entries, each pairing a
 * track with a container item id that stays fixed while the list is edited. Static factories
 * create and reuse instances, keeping one map per DaapServer in a shared registry. They assign
 * index 1 to the base playlist, 2 to Music, 3 to Now Playing and 10 upward to user playlists.
 * Client edits go through remove, addTracks and move; moves collect in a pending copy that save
 * applies to the underlying playlist before storing it in the database. getSmartPlaylist
 * translates a DAAP query filter into the database's smart playlist expression.
 */
package org.alreto.daap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alreto.db.Database;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.player.Player;

/**
 * An interface wrapper for both stuff for both
 * the "Base Playlist", "Music", and "Now Playing"
 * playlists and user playlists. 
 */

class DaapPlaylist {
    
    /**
     * Edit-permission bits held in editflags. remove and addTracks check MEDS_DEL and MEDS_ADD,
     * and getInstance grants ADD, DEL, SORT and PURGE to manual playlists and PURGE alone to smart
     * ones.
     */
    private static final int MEDS_USER      = 0x20;
    private static final int MEDS_PURGE     = 0x10;
    private static final int MEDS_REBUILD   = 0x08;
    private static final int MEDS_SORT      = 0x04;
    private static final int MEDS_DEL       = 0x02;
    private static final int MEDS_ADD       = 0x01;

    private final String name;
    /**
     * Current entries in order; copy, when non-null, holds a reordering that is not yet saved.
     */
    private final List<Entry> tracks;
    private          List<Entry> copy;
    private final Playlist playlist;

    private boolean base, smart;
    private int special;
    private int editflags;
    private long persistent;
    private int index;
    /**
     * Last container item id handed out; ids start at 1 and are not reused within an instance,
     * even after removals.
     */
    private int nextcid;
    private Database db;
    
    String getName() { return name; }
    public String toString() {return "{name:" + getName() + " ix:" + index + " pix:0x" + Long.toHexString(persistent) + " tracks:" + tracks + "}"; }
    int getIndex() { return index; }
    long getPersistentId() { return persistent; }
    boolean isSmart() { return smart; }
    boolean isBasePlaylist() { return base; }
    Playlist getPlaylist() { return playlist; }
    int getSpecial() { return special; }
    int getEditFlags() { return editflags; }
    
    private DaapPlaylist(Database db, String name, Playlist playlist) {
        this.db       = db;
        this.name     = name;
        this.playlist = playlist;
        List<Track> origtracks= playlist.getTracks();
        tracks= new ArrayList<Entry>(origtracks.size());
        // Entries are numbered from 1 in the order the playlist reports its tracks.
        for (int i= 0; i < origtracks.size(); i++)
            tracks.add(new Entry(++nextcid,origtracks.get(i)));        
    }

    
    synchronized int[] getCIDs() {
        int[] ids= new int[tracks.size()];
        for (int i= 0; i < ids.length; i++)
            ids[i]= tracks.get(i).cid;
        return ids;
    }
    
    /**
     * Linear search; returns -1 when no entry has that id.
     */
    synchronized int getCIDIndex(int cid) {
        for (int i= 0; i < tracks.size(); i++)
            if (tracks.get(i).cid == cid)
                return i;
        return -1;
    }

    synchronized void remove(int cid) {
        // Only manual playlists from getInstance get MEDS_DEL, which is why the cast below holds.
        // Index ix in tracks and in the manual playlist must refer to the same track for the right
        // one to be removed.
        if ((editflags & MEDS_DEL) != 0) {
            int ix= getCIDIndex(cid);
            if (ix >= 0) {
                // A pending copy loses the entry too, so save() does not bring it back.
                if (copy != null) copy.remove(tracks.get(ix));
                tracks.remove(ix);
                ((ManualPlaylist)playlist).remove(ix);
            }
        } else
            throw new IllegalStateException("Can't delete from Playlist");
    }

    /**
     * cid is the container item id of the entry to move; toix is a 0-based position in the pending
     * copy. Moves accumulate in the copy until save(). Example: copy [A,B,C], moving C to 0 inserts C
     * at 0 giving [C,A,B,C], shifts oldix from 2 to 3, and removes it, leaving [C,A,B].
     */
    synchronized void move(int cid, int toix) {
        if (copy == null) { copy= new ArrayList<Entry>(); copy.addAll(tracks); }
        // An unknown cid gives index -1, and get then throws IndexOutOfBoundsException. The entry
        // is looked up in tracks because copy holds the same Entry objects, which indexOf matches.
        Entry e= tracks.get(getCIDIndex(cid));
        int oldix= copy.indexOf(e);
        copy.add(toix,e);
        if (oldix >= toix) oldix++;
        copy.remove(oldix);
    }
    
    synchronized void addTracks(Playlist add) {
        // New entries get fresh ids after the existing ones and are appended at the end, in the
        // order of the added playlist.
        if ((editflags & MEDS_ADD) != 0) {
            List<Track> newtracks= add.getTracks();
            for (int i= 0; i < newtracks.size(); i++)
                tracks.add(new Entry(++nextcid,newtracks.get(i)));        
            // A pending copy gets the new entries too, so save() keeps them.
            if (copy != null) copy.addAll(tracks.subList(tracks.size() - newtracks.size(), tracks.size()));
            ((ManualPlaylist)playlist).addAll(add);
        } else
            throw new IllegalStateException("Can't add to Playlist");
    }

    synchronized void save() {
        if (copy != null) {
            // Only a manual playlist is rewritten, and the rebuild runs while holding that
            // playlist's monitor; for other kinds the new order is kept in tracks alone.
            if (playlist instanceof ManualPlaylist)
                synchronized (playlist) {
                    ((ManualPlaylist)playlist).clear();
                    for (int i= 0;i < copy.size(); i++)
                        ((ManualPlaylist)playlist).add(copy.get(i).track);
                }
            tracks.clear();
            tracks.addAll(copy);
            copy= null;
        }
        // Runs whether or not a copy was pending.
        db.putPlaylist(name, playlist);
    }
    
    static SmartPlaylist getSmartPlaylist(String filter, Database db) {
        if (filter == null) return null;

        StringBuffer out= new StringBuffer();
        StringBuffer keyval= null;

        // Single pass. A quote opens an expression that is collected in keyval until the closing
        // quote, and a backslash inside it takes the next character literally. Outside quotes only
        // parentheses, space, plus and comma produce output; other characters are dropped.
        for (int i= 0; i < filter.length(); i++) {
            /* Quoting! */
            char c= filter.charAt(i);
            if (c == '\\' && keyval != null)
                keyval.append(filter.charAt(++i));
            else if (c == '\'' && keyval == null)
                keyval= new StringBuffer();
            else if (c == '\'' && keyval != null) {
                char op= '\0';
                boolean not= false;
                String key= null, val= null;
                // The first ':', '+', '-' or '!' splits the key from the value; a '!' marks
                // negation, and the character after it is the real operator. Example: keyval K!:x
                // gives key K, op ':', not true, val x.
                for (int j= 0; j < keyval.length(); j++) {
                    c= keyval.charAt(j);
                    if (c == ':' || c == '+' || c == '-' || c == '!') {
                        op= c;
                        key= keyval.substring(0,j);
                        // A negation mark with nothing after it leaves no operator.
                        if (c == '!') { not= true; op= j+1 < keyval.length() ? keyval.charAt(++j) : '\0'; }
                        val= keyval.substring(j+1);
                        break;
                    }
                }
                if (op == '\0')
                    throw new IllegalArgumentException("Can't parse \"" + filter + "\": failed on expression \"" + keyval + "\"");
                keyval= null;
                Blocks.BlockDef blockdef= Blocks.getFromDescription(key);
                // An expression whose key has no matching block or field adds nothing, though the
                // surrounding connectors still appear.
                if (blockdef != null && blockdef.getField() != null) {
                    out.append(blockdef.getField().getName());
                    // Any '*' turns the test into a regex match, with each '*' becoming '.*',
                    // whatever the operator. Example: for a key whose field is named F, 'K:Ab*'
                    // yields F=~"Ab.*" and 'K!+5' yields F<="5".
                    if (val.indexOf("*") >= 0)
                        { val= val.replaceAll("\\*", ".*"); out.append(not ? "!~" : "=~"); }
                    else if (op == ':') out.append(not ? "!=" : "=");
                    else if (op == '+') out.append(not ? "<=" : ">");
                    else if (op == '-') out.append(not ? ">=" : "<");
                    // Backslashes and double quotes in the value are escaped so the value stays one
                    // string literal.
                    out.append("\"" + val.replace("\\", "\\\\").replaceAll("\"", "\\\\\"") + "\"");
                }
            } else if (keyval != null) keyval.append(c);
            else if (c == '(') out.append("(");
            else if (c == ')') out.append(")");
            else if (c == ' ') out.append(" and ");
            else if (c == '+') out.append(" and ");
            else if (c == ',') out.append(" or ");
        }
        
        // The assembled text, such as (F="a" or G="b"), is handed to the database to build the
        // playlist.
        return db.createSmartPlaylist(out.toString());
    }
    
    /**
     * Without a filter the library's playlist of every track is sorted.
     */
    static Playlist getSortedSmartPlaylist(String filter, Database db, String sort) {
        Playlist pl= filter == null ? db.getPlaylist("*") : getSmartPlaylist(filter,db);
        // A null or empty sort returns the playlist unsorted; the three names are matched ignoring
        // case and map to ascending sorts.
        if (sort == null || sort.equals(""))
            return pl;
        else if ("album".equalsIgnoreCase(sort))
            return pl.sort("+album",null);
        else if ("artist".equalsIgnoreCase(sort))
            return pl.sort("+artist",null);
        else if ("track".equalsIgnoreCase(sort))
            return pl.sort("+title",null);
        else
            throw new IllegalArgumentException("Unknown sort field \"" + sort + "\"");
    }

    
    /**
     * Drops every playlist wrapper and the user index counter for that server, so later calls
     * rebuild them with fresh container ids.
     */
    static synchronized void free(DaapServer daap) {
        all.remove(daap);
    }
    
    static synchronized DaapPlaylist getBasePlaylist(DaapServer daap) { 
        // Each server's map mixes its keys: "base", "Music", "index", Player objects and Playlist
        // objects.
        Map<Object,Object> playlists= all.get(daap);
        if (playlists == null) all.put(daap,playlists= new HashMap<Object,Object>()); 
        DaapPlaylist apl= (DaapPlaylist)playlists.get("base");
        if (apl == null) {
            playlists.put("base", apl= new DaapPlaylist(daap.getDatabase(), daap.getServerName(), daap.getDatabase().getPlaylist("*")));
            apl.index     = 1;
            // The persistent id is the server's unique id plus the playlist index.
            apl.persistent= daap.getUniqueID() + apl.index;
            apl.base      = true;
            apl.smart      = true;
        }
        return apl;
    }
    
    static synchronized DaapPlaylist getMusicPlaylist(DaapServer daap) { 
        Map<Object,Object> playlists= all.get(daap);
        if (playlists == null) all.put(daap,playlists= new HashMap<Object,Object>()); 
        DaapPlaylist apl= (DaapPlaylist)playlists.get("Music");
        if (apl == null) {
            playlists.put("Music", apl= new DaapPlaylist(daap.getDatabase(), "Music",daap.getDatabase().getPlaylist("*")));
            apl.index     = 2;
            apl.persistent= daap.getUniqueID() + apl.index;
            apl.special    = 6;
            apl.smart      = true;
        }
        return apl;
    }

    static synchronized DaapPlaylist getNowPlayingPlaylist(DaapServer daap, Player player) { 
        // Without a player there is no Now Playing list, and callers receive null.
        if (player == null) return null;
        Map<Object,Object> playlists= all.get(daap);
        if (playlists == null) all.put(daap,playlists= new HashMap<Object,Object>()); 
        DaapPlaylist apl= (DaapPlaylist)playlists.get(player);
        if (apl == null) {
            playlists.put(player, apl= new DaapPlaylist(daap.getDatabase(), "Now Playing",player.getPlaylist()));
            apl.index     = 3;
            // Unlike the others, this persistent id is derived from the player rather than from
            // the server id.
            apl.persistent= DaapServer.getUniqueID(player);
            apl.smart      = true;
        }
        return apl;
    }

    static synchronized DaapPlaylist getInstance(DaapServer daap, String name, Playlist playlist) {
        Map<Object,Object> playlists= all.get(daap);
        if (playlists == null) all.put(daap,playlists= new HashMap<Object,Object>()); 
        // Wrappers are keyed by the Playlist object, so repeated calls for the same playlist
        // return the same wrapper and keep its ids.
        DaapPlaylist apl= (DaapPlaylist)playlists.get(playlist);
        if (apl == null) {
            playlists.put(playlist, apl= new DaapPlaylist(daap.getDatabase(), name,playlist));
            Integer ix= (Integer)playlists.get("index");
            // The next free index is stored under "index"; the first user playlist gets 10, the
            // next 11, and so on.
            apl.index     = ix == null ? 10 : ix.intValue();
            playlists.put("index",apl.index + 1);
            apl.persistent= daap.getUniqueID() + apl.index;
            // Playlists of other kinds keep editflags 0 and smart false, so remove and addTracks
            // refuse them.
            if (playlist instanceof ManualPlaylist)
                apl.editflags= MEDS_ADD|MEDS_DEL|MEDS_SORT|MEDS_PURGE;
            else if (playlist instanceof SmartPlaylist)
                { apl.editflags= MEDS_PURGE; apl.smart= true; }
        }
        return apl;
    }
    
    
    /**
     * Identity matters here: copy and tracks share these objects, and remove and move find them by
     * reference equality because equals is not overridden.
     */
    private static class Entry {
        final int cid;
        final Track track;
        Entry(int cid, Track track) { this.cid= cid; this.track= track; }
        public String toString() { return "{" + cid + ":" + track.getIndex() + "}"; }
    }
    
    /**
     * Registry of wrappers per server, guarded by the class lock that free and the four factories
     * touching it hold.
     */
    private static Map<DaapServer,Map<Object,Object>> all= new HashMap<DaapServer,Map<Object,Object>>();
}

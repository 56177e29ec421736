/*
 * Sorts a playlist's tracks into groups keyed by a 64-bit digest of the album and group-artist
 * pair. createGroupList creates a group the first time a key appears, registers it with the server
 * so it gets an index, and marks each track in its group's BitSet.
 */
package org.alreto.daap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.db.Field;
import org.alreto.db.Playlist;
import org.alreto.db.Track;

//
// A group is an album/artist combination.
//
class Group
{
    private final String album;
    private final String artist;
    private final long persistent;
    /**
     * Bits are the tracks' own indexes from Track.getIndex, not positions in the playlist.
     */
    private BitSet tracks;
    /**
     * Stays 0 until the server's addGroup gives the 1-based index.
     */
    private int index;

    private Group(long persistent, String album, String artist)
    {
        this.album=album;
        this.artist=artist;
        this.persistent=persistent;
        this.tracks=new BitSet();
    }

    void addTrack(int track)
    {
        tracks.set(track);
    }

    void setIndex(int i)
    {
        index=i;
    }

    int getIndex()
    {
        return index;
    }

    String getArtist()
    {
        return artist;
    }

    String getAlbum()
    {
        return album;
    }

    long getPersistentId()
    {
        return persistent;
    }

    /**
     * Returns the live BitSet, so changes made by a caller change the group.
     */
    BitSet getTracks()
    {
        return tracks;
    }

    static List<Group> createGroupList(DaapServer server, Playlist playlist)
    {
        Map<Long,Group> m=new LinkedHashMap<Long,Group>();
        ArrayList<Group> list=new ArrayList<Group>();
        List<Track> tracks=playlist.getTracks();
        for (int i=0; i<tracks.size(); i++)
        {

            Track track=tracks.get(i);
            String album=track.get(Field.Album);
            String artist=track.get(DaapField.GroupArtist);
            // Tracks with equal digests share one group; for tracks A/X, B/Y, A/X the list gets
            // two groups, in order of first appearance.
            long groupid=DaapField.digest64(album,artist);
            Group group=m.get(groupid);
            if (group==null)
            {
                group=new Group(groupid,album,artist);
                m.put(groupid,group);
                list.add(group);
                server.addGroup(group);
            }
            group.addTrack(track.getIndex());
        }

        return list;
    }
}

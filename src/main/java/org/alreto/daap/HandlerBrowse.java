/*
 * Answers a request under /databases/browse/ with the distinct values of one track field (artist,
 * album, genre or composer) across all tracks or those matched by an optional filter. The path
 * suffix chooses both the result block and the field read from each track. Values come back
 * sorted, with status and counts.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.alreto.db.Database;
import org.alreto.db.Field;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerBrowse extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        // Takes everything after the prefix, so "/databases/browse/genres" gives "genres"; the
        // path must start with that prefix.
        String field=con.getParameter("__path").substring("/databases/browse/".length());

        Blocks.BlockDefL fieldblock;
        if (field.equals("artists"))
            fieldblock=Blocks.abar;
        else
        if (field.equals("albums"))
            fieldblock=Blocks.abal;
        else
        if (field.equals("genres"))
            fieldblock=Blocks.abgn;
        else
        if (field.equals("composers"))
            fieldblock=Blocks.abcp;
        else
            throw new IOException("Unknown browse field "+field);

        Database db=daap.getDatabase();
        SmartPlaylist playlist=DaapPlaylist.getSmartPlaylist(con.getParameter("filter"),db);
        // Without a filter every track is browsed.
        List<Track> tracks=playlist==null? db.getPlaylist("*").getTracks(): playlist.getTracks();
        // A TreeSet sorts the values and removes duplicates. A track with no value for the field
        // adds nothing.
        TreeSet<String> matching=new TreeSet<String>();
        for (int i=0; i<tracks.size(); i++)
        {
            Track track=tracks.get(i);
            String value=null;
            // This second chain must match the one above, or a field would pick a result block but
            // never collect values.
            if (field.equals("artists"))
                value=track.get(Field.Artist);
            else
            if (field.equals("albums"))
                value=track.get(Field.Album);
            else
            if (field.equals("genres"))
                value=track.get(Field.Genre);
            else
            if (field.equals("composers"))
                value=track.get(Field.Composer);
            if (value!=null)
                matching.add(value);
        }

        ListBlock abro=Blocks.create(Blocks.abro);
        abro.add(Blocks.create(Blocks.mstt,200L));
        abro.add(Blocks.create(Blocks.muty,0L));

        ListBlock results=Blocks.create(fieldblock);
        for (Iterator<String> i=matching.iterator(); i.hasNext();)
            results.add(Blocks.createString(Blocks.mlit, i.next()));
        // Total and returned counts are both the number of distinct values; there is no paging.
        abro.add(Blocks.create(Blocks.mtco,results.size()));
        abro.add(Blocks.create(Blocks.mrco,results.size()));
        abro.add(results);

        return abro;
    }

}

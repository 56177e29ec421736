/*
 * Lists the tracks of one playlist as items holding the requested meta fields plus a container
 * item id, optionally limited by a query filter. The playlist lookup accepts an index or a
 * persistent id and answers 404 when nothing matches. getCacheKey builds a key from every
 * parameter that changes the response.
 */
package org.alreto.daap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.alreto.db.Database;
import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerContainerItems extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        // Parsed as an int, so a container number outside the int range throws
        // NumberFormatException.
        int container=Integer.parseInt(con.getParameter("container"));
        String[] meta=con.getParameter("meta").split(",");

        Database db=daap.getDatabase();
        SmartPlaylist filter=DaapPlaylist.getSmartPlaylist(con.getParameter("query"),db);
        List<Track> filtertracks=filter==null? null:filter.getTracks();

        ListBlock apso=Blocks.create(Blocks.apso);
        apso.add(Blocks.create(Blocks.mstt,200L));
        apso.add(Blocks.create(Blocks.muty,0L));

        ListBlock mlcl=Blocks.create(Blocks.mlcl);

        DaapPlaylist apl=daap.getPlaylist(container);
        if (apl!=null)
        {
            Playlist playlist=apl.getPlaylist();

            List<Track> tracks=playlist.getTracks();
            int[] cids=apl.getCIDs();
            for (int i=0; i<tracks.size(); i++)
            {
                Track track=tracks.get(i);
                // contains scans the filter list for each track, so the cost grows with playlist
                // size times filter size.
                if (filtertracks==null||filtertracks.contains(track))
                {
                    ListBlock mlit=Blocks.create(Blocks.mlit);
                    mlcl.add(mlit);
                    for (int j=0; j<meta.length; j++)
                    {
                        String longdesc=meta[j];
                        Block block=Blocks.getFieldAsBlock(longdesc,track);
                        // Meta names that give no block for this track are skipped.
                        if (block!=null)
                            mlit.add(block);
                    }
                    // The item id is the stored container item id, which edits and playspec look
                    // up; a track past the stored entries gets its 1-based position.
                    mlit.add(Blocks.create(Blocks.mcti,i<cids.length? cids[i]: i+1));
                }
            }

            // Counts are taken after filtering, so they match the items sent.
            apso.add(Blocks.create(Blocks.mtco,mlcl.size()));
            apso.add(Blocks.create(Blocks.mrco,mlcl.size()));
            apso.add(mlcl);
            return apso;
        }
        else
        {
            con.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return null;
        }
    }

    String getCacheKey(WebConnection con)
    {
        String container=con.getParameter("container");
        String[] meta=con.getParameter("meta").split(",");
        String mediatype=con.getParameter("type");
        String query=con.getParameter("query");
        // Meta order is part of the key, so the same fields in a different order are cached
        // separately; a missing query shows up as "null".
        return "containeritems."+mediatype+"."+container+"."+query+"."+Arrays.asList(meta);
    }
}

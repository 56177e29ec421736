/*
 * Runs a "clear" or "play" command on the queue of the session's player, then answers with the
 * index of the "Now Playing" playlist. "play" appends the filtered tracks in the chosen sort
 * order, optionally jumps to a track and sets shuffle. Both commands bump the update revision; any
 * other command changes nothing but still gets the reply.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.List;

import org.alreto.db.Database;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;
import org.alreto.player.Player;
import org.alreto.web.WebConnection;

class HandlerCue extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        String command=con.getParameter("command");
        // Throws IllegalStateException before any command runs when the session has no player.
        Player player=daap.getPlayer();
        Database db=daap.getDatabase();

        if ("clear".equals(command))
        {
            player.getPlaylist().clear();
            daap.getUpdateRevision().bump();
        }
        else
        if ("play".equals(command))
        {
            SmartPlaylist filter=DaapPlaylist.getSmartPlaylist(con.getParameter("query"),db);
            if (filter!=null)
            {
                // A sort value is needed whenever the query parses to a filter; each of the three
                // names becomes an ascending key, "album" becoming "+album".
                String sort=con.getParameter("sort");
                if (sort.equals("album"))
                    sort="+album";
                else
                if (sort.equals("title"))
                    sort="+title";
                else
                if (sort.equals("artist"))
                    sort="+artist";
                else
                    throw new IllegalArgumentException("Unknown sort value \""+sort+"\"");

                List<Track> tracks=filter.sort(sort,null).getTracks();
                ManualPlaylist playlist=player.getPlaylist();
                // Appends to the existing queue; emptying it is the separate "clear" command.
                for (int i=0; i<tracks.size(); i++)
                    playlist.add(tracks.get(i));
            }

            String sindex=con.getParameter("index");
            if (sindex!=null)
                player.setCurrentTrackIndex(Integer.parseInt(sindex));

            String shuffle=con.getParameter("shufflestate");
            // Shuffle turns on whenever the parameter is present, whatever its value, so
            // "shufflestate=0" still enables it.
            player.setShuffle(shuffle!=null);

            daap.getUpdateRevision().bump();
        }

        ListBlock cacr=Blocks.create(Blocks.cacr);
        cacr.add(Blocks.create(Blocks.mstt,200L));
        // Found by exact name through the session's playlists; no match gives null, and getIndex
        // then throws.
        DaapPlaylist playlist=daap.getPlaylist("Now Playing");
        cacr.add(Blocks.create(Blocks.miid,playlist.getIndex()));
        return cacr;
    }

}

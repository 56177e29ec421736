/*
 * Edits the playlist named by the "container" parameter according to "action": add, move, remove
 * or save. An unknown container gets 404 and no body; an unknown action or malformed edit-params
 * throws IllegalStateException. "add" saves at once and returns the playlist's container item ids,
 * while move and remove only change the playlist and leave saving to "save"; every action except
 * add answers 204 with no body.
 */
package org.alreto.daap;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.alreto.db.SmartPlaylist;
import org.alreto.web.WebConnection;

//
// Handles adding and removing items from playlists
//
class HandlerContainerEdit extends AbstractHandler
{
    Block handleDAAP(DaapServer daap, WebConnection con) throws IOException
    {
        String action=con.getParameter("action");
        // The container may be an index or a persistent id. An unknown one is not found.
        long container=Long.parseLong(con.getParameter("container"));
        DaapPlaylist playlist=daap.getPlaylist(container);
        if (playlist==null)
        {
            con.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND,-1);
            return null;
        }

        // add the tracks selected by edit-params to the playlist
        if (action.equals("add"))
        {
            String editparams=con.getParameter("edit-params");
            SmartPlaylist selection=DaapPlaylist.getSmartPlaylist(editparams,daap.getDatabase());
            // The selection comes from the same query parser the browse and item handlers use for
            // filters.
            playlist.addTracks(selection);
            playlist.save();
            ListBlock medc=Blocks.create(Blocks.medc);
            medc.add(Blocks.create(Blocks.mstt,200L));
            ListBlock mlit=Blocks.create(Blocks.mlit);
            // Lists the item ids of the whole playlist after the add, not only the new items.
            int[] ids=playlist.getCIDs();
            for (int i=0; i<ids.length; i++)
                mlit.add(Blocks.create(Blocks.mcti, ids[i]));
            medc.add(mlit);
            return medc;

        }
        else
        // 'edit-param.move-pair:cid,index'
        if (action.equals("move"))
        {
            String editparams=con.getParameter("edit-params");
            if (editparams.startsWith("'edit-param.move-pair:"))
            {
                // 22 is the length of the prefix "'edit-param.move-pair:", and the final
                // character, the closing quote, is dropped too, so "'edit-param.move-pair:5,2'"
                // gives "5,2", meaning cid 5 and index 2.
                String move=editparams.substring(22,editparams.length()-1);
                int ix=move.indexOf(",");
                // A comma at position 0 (no cid) or no comma falls through to the exception;
                // non-numeric parts throw NumberFormatException.
                if (ix>0)
                {
                    int cid=Integer.parseInt(move.substring(0,ix));
                    int index=Integer.parseInt(move.substring(ix+1));
                    playlist.move(cid,index);
                    con.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT,-1);
                    return null;
                }
            }

            throw new IllegalStateException("Unknown 'move' edit-params "+editparams);
        }
        else
        // 'dmap.containeritemid:641'
        if (action.equals("remove"))
        {
            String editparams=con.getParameter("edit-params");
            if (editparams.startsWith("'dmap.containeritemid:"))
            {
                // Same slicing: the prefix "'dmap.containeritemid:" is also 22 characters, and the
                // closing quote is dropped.
                String remove=editparams.substring(22,editparams.length()-1);
                int cid=Integer.parseInt(remove);
                playlist.remove(cid);
                con.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT,-1);
                return null;
            }

            throw new IllegalStateException("Unknown 'remove' edit-params "+editparams);
        }
        else
        if (action.equals("save"))
        {
            playlist.save();
            con.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT,-1);
            return null;
        }
        else
            throw new IllegalStateException("Unknown container edit action \""+action+"\"");
    }
}

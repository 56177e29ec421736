/*
 * Handles playlist edits by action: 'add' creates an empty manual playlist under the name taken
 * from edit-params, registers it in the database and answers with its index. 'del' looks up a
 * playlist by its numeric item id and removes it by putting null under its name, answering 204
 * with no body. Any other action or edit-params format throws IllegalStateException.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.db.ManualPlaylist;
import org.alreto.web.WebConnection;

class HandlerEdit extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    String action = con.getParameter("action");
    if (action.equals("add")) {
      String editparams = con.getParameter("edit-params");
      if (editparams.startsWith("'dmap.itemname:")) {
        // Strips the 15-character prefix 'dmap.itemname: and the closing quote; e.g.
        // 'dmap.itemname:Road' yields Road.
        String playlistname = editparams.substring(15, editparams.length() - 1);
        ManualPlaylist mpl = daap.getDatabase().createManualPlaylist();
        daap.getDatabase().putPlaylist(playlistname, mpl);
        DaapPlaylist playlist = DaapPlaylist.getInstance(daap, playlistname, mpl);
        ListBlock medc = Blocks.create(Blocks.medc);
        medc.add(Blocks.create(Blocks.mstt, 200L));
        medc.add(Blocks.create(Blocks.miid, playlist.getIndex()));
        return medc;
      }
      throw new IllegalStateException("Unknown 'add' edit-params " + editparams);
    }
    if (action.equals("del")) {
      String editparams = con.getParameter("edit-params");
      if (editparams.startsWith("'dmap.itemid:")) {
        // The 13-character prefix 'dmap.itemid: and the trailing quote are stripped, so
        // 'dmap.itemid:42' parses to 42; a non-numeric id throws NumberFormatException.
        DaapPlaylist playlist = daap.getPlaylist(Long.parseLong(editparams.substring(13, editparams.length() - 1)));
        daap.getDatabase().putPlaylist(playlist.getName(), null);
        // The response is the bare 204 status, so no block is returned.
        con.sendResponseHeaders(204, -1);
        return null;
      }
      throw new IllegalStateException("Unknown 'del' edit-params " + editparams);
    }
    throw new IllegalStateException("Unknown edit action \"" + action + "\"");
  }
}

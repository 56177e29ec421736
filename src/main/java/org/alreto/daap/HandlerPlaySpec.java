/*
 * Replaces the player's queue with the playlist named by a persistent id in container-spec,
 * optionally jumps to the item in container-item-spec, sets shuffle from shufflestate and bumps
 * the update revision. Any other spec leaves the player untouched, and every request answers 204.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.core.ServiceContext;
import org.alreto.player.Player;
import org.alreto.web.WebConnection;

/**
 * Handles a playspec command.
 */
class HandlerPlaySpec extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    ServiceContext context = daap.getServiceContext();
    Player player = daap.getPlayer();
    DaapPlaylist playlist = null;
    String spec = con.getParameter("container-spec");
    if (spec.startsWith("'dmap.persistentid:")) {
      // Strips the 19-character prefix 'dmap.persistentid: and the closing quote; Long.decode also
      // accepts hex, so 0x1F gives 31.
      long id = Long.decode(spec.substring(19, spec.length() - 1));
      playlist = daap.getPlaylist(id);
    }
    if (playlist != null) {
      player.getPlaylist().clear();
      player.getPlaylist().addAll(playlist.getPlaylist());
      spec = con.getParameter("container-item-spec");
      if (spec != null && spec.startsWith("'dmap.containeritemid:")) {
        // The prefix 'dmap.containeritemid: is 22 characters; the container item id is mapped to a
        // position in the playlist before jumping.
        int id = Integer.decode(spec.substring(22, spec.length() - 1));
        int index = playlist.getCIDIndex(id);
        context.debug("Skipping to id=" + id + " spec=" + spec + " index=" + index);
        player.setCurrentTrackIndex(index);
      }
      else {
        context.debug("Failng Skipping to spec=" + spec);
      }
      player.setShuffle("1".equals(con.getParameter("shufflestate")));
      daap.getUpdateRevision().bump();
    }
    con.setResponseHeader("Content-encoding", (String)null);
    con.sendResponseHeaders(204, -1);
    return null;
  }
}

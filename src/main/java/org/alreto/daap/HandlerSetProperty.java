/*
 * Applies Remote control requests to the server's player and answers each with an empty 204 and no
 * block. A setspeakers request attaches the listed speakers to the player and detaches its
 * unlisted ones. Any other path applies whichever of the volume, shuffle, repeat and playing-time
 * parameters are present.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.alreto.player.Player;
import org.alreto.speaker.Speaker;
import org.alreto.web.WebConnection;

/**
 * Serves /ctrl-int/setproperty, which sets the volume, the shuffle and repeat states and the
 * position of the player, and /ctrl-int/setspeakers, which chooses the speakers it plays to.
 */
class HandlerSetProperty extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    Player player = daap.getPlayer();
    if (con.getParameter("__path").endsWith("setspeakers")) {
      Set<Long> ids = new HashSet<Long>();
      String list = con.getParameter("speaker-id");
      // A missing speaker-id gives an empty set, which detaches every speaker now on this player.
      // Long.decode accepts decimal or 0x-prefixed hex ids.
      for (String id : list == null ? new String[0] : list.split(",")) {
        ids.add(Long.decode(id.trim()));
      }
      for (Speaker speaker : player.getAvailableSpeakers()) {
        // Speakers that belong to another player and are not listed are left alone.
        boolean wanted = ids.contains((long)speaker.getUniqueId());
        if (wanted && speaker.getPlayer() != player) {
          speaker.setPlayer(player);
        }
        else if (!wanted && speaker.getPlayer() == player) {
          speaker.setPlayer(null);
        }
      }
    }
    else {
      String value;
      if ((value = con.getParameter("dmcp.volume")) != null) {
        // The volume may come as a fraction: "37.5" rounds to 38.
        player.setVolume((int)Math.round(Double.parseDouble(value)));
      }
      if ((value = con.getParameter("dacp.shufflestate")) != null) {
        // Any value other than "0" turns shuffle on.
        player.setShuffle(!"0".equals(value));
      }
      if ((value = con.getParameter("dacp.repeatstate")) != null) {
        player.setRepeat(Integer.parseInt(value));
      }
      if ((value = con.getParameter("dacp.playingtime")) != null) {
        player.seek(Integer.parseInt(value));
      }
    }
    con.sendResponseHeaders(204, -1);
    return null;
  }
}

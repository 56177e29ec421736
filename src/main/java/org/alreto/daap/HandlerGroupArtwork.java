/*
 * Serves artwork for an album group by taking the group's lowest-indexed track, the first set bit
 * of its track set, and passing it to the inherited handleArtwork with the requested mw and mh
 * size.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerGroupArtwork extends HandlerNowPlayingArtwork {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    int group = Integer.parseInt(con.getParameter("group"));
    int w = Integer.parseInt(con.getParameter("mw"));
    int h = Integer.parseInt(con.getParameter("mh"));
    Track track = daap.getDatabase().getTrack(daap.getGroup(group).getTracks().nextSetBit(0));
    handleArtwork(daap, con, track, w, h);
    return null;
  }

}

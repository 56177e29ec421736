/*
 * Serves the artwork of the track at the database index given by the item parameter, scaled to the
 * mw and mh size, through the inherited handleArtwork, which answers 404 if the lookup yields
 * null.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerItemArtwork extends HandlerNowPlayingArtwork {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    int item = Integer.parseInt(con.getParameter("item"));
    int w = Integer.parseInt(con.getParameter("mw"));
    int h = Integer.parseInt(con.getParameter("mh"));
    Track track = daap.getDatabase().getTrack(item);
    handleArtwork(daap, con, track, w, h);
    return null;
  }

}

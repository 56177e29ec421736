/*
 * Long-polls the play state: blocks until the play revision exceeds the client's revision-number,
 * then returns a cmst list from HandlerGetProperty covering revision, state, shuffle, repeat, now
 * playing and time left.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

class HandlerPlayStatusUpdate extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    int waitingfor = Integer.parseInt(con.getParameter("revision-number"));
    Revision revision = daap.getPlayRevision();
    revision.waitUntilGreater(waitingfor);
    return HandlerGetProperty.handleGetProperties(
            new String[] { 
                "dmcp.serverrevision",
                "dacp.playerstate",
                "dacp.shufflestate",
                "dacp.repeatstate",
                "dacp.volumecontrollable",
                "dacp.availableshufflestates",
                "dacp.availablerepeatstates",
                "dacp.nowplaying",
                "dacp.playingtime"
    }, Blocks.cmst, daap);
  }
}

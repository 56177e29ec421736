/*
 * Pauses or toggles playback depending on the request path, then answers 204 with the
 * Content-encoding header cleared.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

class HandlerPause extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    // pause always pauses; playpause toggles
    daap.getPlayer().setPaused(con.getParameter("__path").endsWith("/pause") || !daap.getPlayer().isPaused());
    con.setResponseHeader("Content-encoding", (String)null);
    con.sendResponseHeaders(204, -1);
    return null;
  }

}

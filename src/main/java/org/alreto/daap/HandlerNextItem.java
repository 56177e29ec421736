/*
 * Serves two commands chosen by the request path: a path ending in nextitem skips forward, any
 * other steps back, and both answer 204.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

class HandlerNextItem extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    if (con.getParameter("__path").endsWith("nextitem")) {
      daap.getPlayer().playNext();
    }
    else {
      daap.getPlayer().playPrevious();
    }
    con.sendResponseHeaders(204, -1);
    return null;
  }

}

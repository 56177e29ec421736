package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

class HandlerPause extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    daap.getPlayer().setPaused(!daap.getPlayer().isPaused());
    con.setResponseHeader("Content-encoding", (String)null);
    con.sendResponseHeaders(204, -1);
    return null;
  }

}

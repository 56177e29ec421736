/*
 * Ends the current session through the server's authenticator and answers 204 with no body.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.core.Session;
import org.alreto.web.WebConnection;

class HandlerLogout extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    daap.getAuth().logout(Session.getCurrentSession());
    con.sendResponseHeaders(204, -1);
    return null;
  }
}

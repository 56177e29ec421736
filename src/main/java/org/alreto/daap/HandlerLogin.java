/*
 * Opens a session for a client: the pairing GUID if sent, the client's IP address and this service
 * go to the authenticator, and the reply carries the new session's id in mlid. A refused login
 * answers 400 with no body. isSessionRequired returns false, so this runs before any session
 * exists.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.alreto.core.Session;
import org.alreto.web.WebConnection;

class HandlerLogin extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    Map<String, Object> sessionprops = new HashMap<String, Object>();
    String guid = con.getParameter("pairing-guid");
    if (guid != null) {
      sessionprops.put("guid", guid);
    }
    sessionprops.put("ip", con.getRemoteAddress().getAddress());
    sessionprops.put("service", daap);
    Session session = daap.getAuth().login(sessionprops);
    if (session == Session.NONE) {
      con.sendResponseHeaders(400, -1);
      return null;
    }
    ListBlock mlog = Blocks.create(Blocks.mlog);
    mlog.add(Blocks.create(Blocks.mstt, 200L));
    mlog.add(Blocks.create(Blocks.mlid, session.getId()));
    return mlog;
  }

  @Override
  boolean isSessionRequired() {
    return false;
  }
}

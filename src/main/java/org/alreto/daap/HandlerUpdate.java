package org.alreto.daap;

import java.io.IOException;

import org.alreto.web.WebConnection;

/**
 * Answers /update once the library's revision passes the client's "revision-number": a long
 * poll that ends with the change.
 */
class HandlerUpdate extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    Revision revision = daap.getUpdateRevision();
    String waitingfor = con.getParameter("revision-number");
    // Without revision-number the current revision is answered at once; with it, the request
    // blocks until a later revision or a cancel.
    if (waitingfor != null) {
      revision.waitUntilGreater(Integer.parseInt(waitingfor));
    }
    ListBlock mupd = Blocks.create(Blocks.mupd);
    mupd.add(Blocks.create(Blocks.mstt, 200L));
    mupd.add(Blocks.create(Blocks.musr, revision.getRevision()));
    return mupd;
  }
}

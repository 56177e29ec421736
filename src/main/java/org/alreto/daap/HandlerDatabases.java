/*
 * Builds the reply to a database listing request: an avdb list holding one mlit entry for the
 * single database, with id 1, the server's unique ID and name, the track count from the database
 * and the playlist count.
 */
package org.alreto.daap;

import java.io.IOException;

import org.alreto.db.Database;
import org.alreto.web.WebConnection;

/**
 * <p>
 * The handler for listing the dmap.databases. In our case there is only one 
 * database, named after the server.
 * </p>
 *
 */
class HandlerDatabases extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    Database db = daap.getDatabase();
    ListBlock avdb = Blocks.create(Blocks.avdb);
    avdb.add(Blocks.create(Blocks.mstt, 200L));
    avdb.add(Blocks.create(Blocks.muty, 0L));
    ListBlock mlcl = Blocks.create(Blocks.mlcl);
    ListBlock mlit = Blocks.create(Blocks.mlit);
    mlcl.add(mlit);
    mlit.add(Blocks.create(Blocks.miid, 1L));
    mlit.add(Blocks.create(Blocks.mper, daap.getUniqueID()));
    mlit.add(Blocks.create(Blocks.minm, daap.getServerName()));
    mlit.add(Blocks.create(Blocks.mimc, db.size()));
    mlit.add(Blocks.create(Blocks.mctc, daap.getPlaylists().size()));
    mlit.add(Blocks.create(Blocks.meds, 3L));
    // mlcl already holds its one mlit here, so both counts come out as 1, and they are placed
    // ahead of mlcl in the reply.
    avdb.add(Blocks.create(Blocks.mtco, mlcl.size()));
    avdb.add(Blocks.create(Blocks.mrco, mlcl.size()));
    avdb.add(mlcl);
    return avdb;
  }
}

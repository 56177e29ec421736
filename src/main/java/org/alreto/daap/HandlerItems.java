/*
 * Lists every track of the playlist named "*" as an mlit entry whose blocks are chosen by the
 * comma-separated meta names, with "all" expanding to the full set from Blocks. getCacheKey builds
 * a key from the type parameter and the meta list as sent, before any expansion of "all".
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.alreto.db.Database;
import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerItems extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    String[] meta = con.getParameter("meta").split(",");
    if (meta.length == 1 && meta[0].equals("all")) {
      meta = Blocks.getAllMeta();
    }
    Database db = daap.getDatabase();
    List<Track> tracks = db.getPlaylist("*").getTracks();
    ListBlock adbs = Blocks.create(Blocks.adbs);
    adbs.add(Blocks.create(Blocks.mstt, 200L));
    adbs.add(Blocks.create(Blocks.muty, 0L));
    ListBlock mlcl = Blocks.create(Blocks.mlcl);
    for (int i = 0; i < tracks.size(); i++) {
      Track track = tracks.get(i);
      ListBlock mlit = Blocks.create(Blocks.mlit);
      mlcl.add(mlit);
      // dmap.itemkind goes first in each entry whatever its place in meta, and the loop below
      // skips it so it is not added twice.
      if (Arrays.asList(meta).contains("dmap.itemkind")) {
        Block block = Blocks.getFieldAsBlock("dmap.itemkind", track);
        mlit.add(block);
      }
      for (int j = 0 ; j < meta.length; j++) {
        String longdesc = meta[j];
        if (!longdesc.equals("dmap.itemkind")) {
          Block block = Blocks.getFieldAsBlock(longdesc, track);
          // Names with no block for this track are left out rather than failing.
          if (block != null) mlit.add(block);
        }
      }
    }
    adbs.add(Blocks.create(Blocks.mtco, mlcl.size()));
    adbs.add(Blocks.create(Blocks.mrco, mlcl.size()));
    adbs.add(mlcl);
    return adbs;
  }
  
  @Override
  String getCacheKey(WebConnection con) {
    String[] meta = con.getParameter("meta").split(",");
    String mediatype = con.getParameter("type");
    // e.g. type music with meta dmap.itemid,dmap.itemname gives items.music.[dmap.itemid,
    // dmap.itemname].
    return "items." + mediatype + "." + Arrays.asList(meta);
  }
}

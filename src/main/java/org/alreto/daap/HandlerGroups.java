/*
 * Builds the album group list for a query: the query becomes a sorted smart playlist, which is
 * then grouped. Each group becomes an mlit entry with its index, persistent id, album, artist when
 * known and track count. Alongside, sort-header sections are collected in mshl, each giving a
 * first letter, a start index and the number of groups in it, and they are added only when
 * include-sort-headers is 1. Letters come from the album when sorting by album and from the artist
 * otherwise.
 */
package org.alreto.daap;

import java.io.IOException;
import java.text.Normalizer;
import java.util.List;

import org.alreto.db.Database;
import org.alreto.web.WebConnection;

class HandlerGroups extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    con.getParameter("meta").split(",");
    String sort = con.getParameter("sort");
    boolean includesortheaders = "1".equals(con.getParameter("include-sort-headers"));
    Database db = daap.getDatabase();
    List<Group> groups = daap.getGroupList(DaapPlaylist.getSortedSmartPlaylist(
              con.getParameter("query"), db, sort));
    ListBlock agal = Blocks.create(Blocks.agal);
    agal.add(Blocks.create(Blocks.mstt, 200L));
    agal.add(Blocks.create(Blocks.muty, 0L));
    ListBlock mlcl = Blocks.create(Blocks.mlcl);
    ListBlock mshl = Blocks.create(Blocks.mshl);
    boolean sortalbum = "album".equals(sort);
    // -1 is below every char, so the first group always opens a section.
    int lastsortchar = -1;
    int lastsortindex = 0;
    for (int i = 0; i < groups.size(); i++) {
      Group group = groups.get(i);
      ListBlock mlit = Blocks.create(Blocks.mlit);
      mlcl.add(mlit);
      mlit.add(Blocks.create(Blocks.miid, group.getIndex()));
      mlit.add(Blocks.create(Blocks.mper, group.getPersistentId()));
      String album;
      mlit.add(Blocks.create(Blocks.minm, album = group.getAlbum()));
      String artist = group.getArtist();
      if (artist != null) {
        mlit.add(Blocks.create(Blocks.asaa, artist));
      }
      mlit.add(Blocks.create(Blocks.mimc, group.getTracks().cardinality()));

      // handle the mshl for this item
      char sortchar = getSortChar(sortalbum ? album : artist);
      // A new section starts when the letter rises, or when a digit or letterless name follows
      // letters; e.g. groups A, A, B close section A (start 0, 2 groups) when B arrives.
      if ((sortchar > lastsortchar) || (sortchar == '0' && lastsortchar != '0')) {
        // The first group has no earlier section to close, so only its start is recorded.
        if (i != 0) {
          mlit = Blocks.create(Blocks.mlit);
          mshl.add(mlit);
          mlit.add(Blocks.create(Blocks.mshc, lastsortchar));
          mlit.add(Blocks.create(Blocks.mshi, lastsortindex));
          mlit.add(Blocks.create(Blocks.mshn, i - lastsortindex));
        }
        lastsortindex = i;
        lastsortchar = sortchar;
      }
    }
    // the last section ends with the last group
    if (!groups.isEmpty()) {
      ListBlock mlit = Blocks.create(Blocks.mlit);
      mshl.add(mlit);
      mlit.add(Blocks.create(Blocks.mshc, lastsortchar));
      mlit.add(Blocks.create(Blocks.mshi, lastsortindex));
      mlit.add(Blocks.create(Blocks.mshn, groups.size() - lastsortindex));
    }
    
    // and return the response
    agal.add(Blocks.create(Blocks.mtco, mlcl.size()));
    agal.add(Blocks.create(Blocks.mrco, mlcl.size()));
    agal.add(mlcl);
    if (includesortheaders) {
      agal.add(mshl);
    }
    return agal;
  }

  /**
   * NFKD splits accented letters, so 'Émile' sorts under E; a leading 'THE ' is dropped and the
   * first A to Z letter is returned, skipping punctuation. A leading digit, no letter, null or
   * empty text all yield '0'.
   */
  private static char getSortChar(String s) {
    if (s == null || s.length() == 0) return '0';
    try {
      s = Normalizer.normalize(s, Normalizer.Form.NFKD);
    }
    catch (Throwable e) {
      // fall back to the unnormalized string
    }
    s = s.trim().toUpperCase();
    if (s.startsWith("THE ")) s = s.substring(4);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 'A' && c <= 'Z') return c;
      if (c >= '0' && c <= '9') return '0';
    }
    return '0';
  }
}

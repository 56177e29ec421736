/*
 * Lists every speaker the player can use as an mdcl entry with its display name and unique id, and
 * marks with caia set to 1 those the player is currently using. Speakers not in use simply omit
 * caia rather than sending 0.
 */
package org.alreto.daap;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.alreto.player.Player;
import org.alreto.speaker.Speaker;
import org.alreto.web.WebConnection;

class HandlerGetSpeakers extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    ListBlock casp = Blocks.create(Blocks.casp);
    casp.add(Blocks.create(Blocks.mstt, 200L));
    Player player = daap.getPlayer();
    Collection<Speaker> all = player.getAvailableSpeakers();
    Collection<Speaker> inuse = player.getSpeakers();
    Iterator<Speaker> i = all.iterator();
    while (i.hasNext()) {
      Speaker speaker = i.next();
      String name = speaker.getDisplayName();
      int id = speaker.getUniqueId();
      ListBlock mdcl = Blocks.create(Blocks.mdcl);
      mdcl.add(Blocks.create(Blocks.minm, name));
      mdcl.add(Blocks.create(Blocks.msma, id));
      // Membership relies on the in-use collection's contains, and so on Speaker equality.
      if (inuse.contains(speaker)) {
        mdcl.add(Blocks.create(Blocks.caia, 1L));
      }
      casp.add(mdcl);
    }
    return casp;
  }
}

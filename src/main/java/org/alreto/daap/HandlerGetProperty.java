package org.alreto.daap;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.alreto.db.Field;
import org.alreto.db.Track;
import org.alreto.player.Player;
import org.alreto.web.WebConnection;

/**
 * Answers a request for player properties by building one list block from the comma-separated
 * property names. The static handleGetProperties does the work so another handler can reuse it
 * with a different list definition. It reads the current track and track index once, then for each
 * name adds a block whose value comes from the player, the play revision or a fixed number. Names
 * tied to a track add nothing when no track is current, and an unknown name throws
 * IllegalStateException, so the whole reply fails.
 */
class HandlerGetProperty extends AbstractHandler {
  /**
   * Numeric player states sent for dacp.playerstate; only these three values are produced.
   */
  private static final int PAUSED = 3;
  private static final int STOPPED = 2;
  private static final int PLAYING = 4;

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    String[] properties = con.getParameter("properties").split(",");
    return handleGetProperties(properties, Blocks.cmgt, daap);
  }

  public static Block handleGetProperties(String[] properties,
                                          Blocks.BlockDefL listdef,
                                          DaapServer daap) {
    // listdef decides the outer list type: cmgt for this handler and cmst when called from the
    // play-status handler.
    ListBlock cmgt = Blocks.create(listdef);
    cmgt.add(Blocks.create(Blocks.mstt, 200L));
    Player player = daap.getPlayer();
    // Track and index are read once before the loop, so every property in one reply uses the same
    // values.
    Track track = player.getCurrentTrack();
    int trackindex = player.getCurrentTrackIndex();
    for (int i = 0; i < properties.length; i++) {
      Blocks.BlockDef def = Blocks.getFromDescription(properties[i]);
      if (properties[i].equals("dmcp.serverrevision")) {
        Revision revision = daap.getPlayRevision();
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, revision.getRevision()));
      }
      else if (properties[i].equals("dacp.playerstate")) {
        boolean paused = player.isPaused();
        // With no track the state is STOPPED (2) whatever the pause flag; otherwise paused gives 3
        // and playing gives 4.
        cmgt.add(Blocks.create((Blocks.BlockDefN)def,
                             (long)(track == null ? STOPPED : paused ? PAUSED : PLAYING)));
      }
      else if (properties[i].equals("dacp.playingtime")) {
        if (track != null) {
          // Time left is duration minus the player's position; e.g. a duration of 240000 at
          // position 60000 gives 180000. Nothing is added when no track is current.
          int time = ((Number)track.get(Field.Duration)).intValue();
          time -= player.getTrackPosition();
          cmgt.add(Blocks.create((Blocks.BlockDefN)def, time));
        }
      }
      else if (properties[i].equals("dmcp.volume")) {
        // The volume is rounded to the nearest whole number before sending.
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, Math.round(player.getVolume())));
      }
      else if (properties[i].equals("dacp.availableshufflestates")) {
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, 2L));
      }
      else if (properties[i].equals("dacp.volumecontrollable")) {
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, 1L));
      }
      else if (properties[i].equals("dacp.availablerepeatstates")) {
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, 6L));
      }
      else if (properties[i].equals("dacp.shufflestate")) {
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, player.getShuffle() ? 1L : 0L));
      }
      else if (properties[i].equals("dacp.repeatstate")) {
        cmgt.add(Blocks.create((Blocks.BlockDefN)def, player.getRepeat()));
      }
      else if (properties[i].equals("dacp.nowplaying")) {
        if (track != null) {
          DaapPlaylist playlist = daap.getPlaylist("Now Playing");
          // Packs four 32-bit big-endian ints into 16 bytes: database id 1, the Now Playing
          // playlist index, the container item id of the current position and the track index.
          ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
          buf.putInt(1); // database id
          buf.putInt(playlist.getIndex());
          buf.putInt(playlist.getCIDIndex(trackindex));
          buf.putInt(track.getIndex());
          cmgt.add(Blocks.create(Blocks.canp, buf.array()));
          String title = track.get(Field.Title);
          String artist = track.get(Field.Artist);
          String album = track.get(Field.Album);
          long albumid = track.get(DaapField.AlbumId).longValue();
          String genre = track.get(Field.Genre);
          // Title is always added; artist, album and genre only when present, and the album id
          // only when non-zero.
          cmgt.add(Blocks.create(Blocks.cann, title));
          if (artist != null) cmgt.add(Blocks.create(Blocks.cana, artist));
          if (album != null) cmgt.add(Blocks.create(Blocks.canl, album));
          if (genre != null) cmgt.add(Blocks.create(Blocks.cang, genre));
          if (albumid != 0L) cmgt.add(Blocks.create(Blocks.asai, albumid));
          cmgt.add(Blocks.create(Blocks.cmmk, 1L));
          // cast carries the full duration, unlike dacp.playingtime, which carries the time left.
          cmgt.add(Blocks.create(Blocks.cast, ((Number)track.get(Field.Duration)).intValue()));
        }
      }
      else {
        throw new IllegalStateException("Unknown property " + properties[i]);
      }
    }
    return cmgt;
  }
}

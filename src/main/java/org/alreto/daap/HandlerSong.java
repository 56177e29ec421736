/*
 * Streams a track's audio file, either whole or as the byte range the client asks for. The track
 * is found by the number before the extension, and a missing or unreadable file gets a 404. The
 * bytes are then copied in 8 KB chunks, and the current session counts the traffic, a start and a
 * completion.
 */
package org.alreto.daap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.alreto.core.Session;
import org.alreto.db.Field;
import org.alreto.db.Track;
import org.alreto.web.WebConnection;

/**
 * Streams the file of a track, /databases/1/items/ID.EXT, whole or from a "Range: bytes=" header.
 * The session counts the traffic, the start of a track and its end.
 */
class HandlerSong extends AbstractHandler {

  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    String item = con.getParameter("item");
    int ix = item.indexOf('.');
    // The id is 42 for both "42.mp3" and "42".
    Track track = daap.getDatabase().getTrack(Integer.parseInt(ix < 0 ? item : item.substring(0, ix)));
    File file = track == null ? null : track.getFile();
    if (file == null || !file.canRead()) {
      con.sendResponseHeaders(404, -1);
      return null;
    }
    long length = file.length();
    long start = 0;
    long end = length - 1;
    int status = 200;
    String range = con.getRequestHeader("Range");
    if (range != null && range.startsWith("bytes=")) {
      // For a 1000-byte file, "bytes=100-" gives bytes 100 to 999, which is 900 bytes.
      // "bytes=0-499" stops at 499, and an end past the file is clamped to 999.
      String[] r = range.substring(6).split("-", 2);
      start = Long.parseLong(r[0].trim());
      if (r.length > 1 && r[1].trim().length() > 0) {
        end = Math.min(end, Long.parseLong(r[1].trim()));
      }
      status = 206;
      con.setResponseHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }
    con.setResponseHeader("Content-Type", "audio/" + ("mp3".equals(track.get(Field.Type)) ? "mpeg" : track.get(Field.Type)));
    con.setResponseHeader("Accept-Ranges", "bytes");
    Session session = Session.getCurrentSession();
    // Only a request from byte 0 counts as a start, so resumed ranges are not counted again.
    if (start == 0) {
      session.bumpTracksStarted();
    }
    con.sendResponseHeaders(status, (int)(end - start + 1));
    OutputStream out = con.getOutputStream();
    RandomAccessFile in = new RandomAccessFile(file, "r");
    try {
      in.seek(start);
      byte[] buf = new byte[8192];
      for (long left = end - start + 1; left > 0;) {
        int n = in.read(buf, 0, (int)Math.min(buf.length, left));
        // If the file has shrunk since its length was read, the copy ends early.
        if (n < 0) {
          break;
        }
        out.write(buf, 0, n);
        session.bumpTraffic(n);
        left -= n;
      }
    } finally {
      in.close();
      out.close();
    }
    // Any range that reaches the last byte counts as a completed track, even one that began
    // midway.
    if (end == length - 1) {
      session.bumpTracksCompleted();
    }
    return null;
  }

  @Override
  boolean isStandardContentType() {
    return false;
  }
}

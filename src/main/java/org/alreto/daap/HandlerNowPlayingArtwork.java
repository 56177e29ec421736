/*
 * Sends the current track's artwork, scaled to the mw and mh size from the request, as a raw image
 * body instead of a block. handleArtwork is shared with the group and item artwork handlers, which
 * differ only in how they pick the track. isStandardContentType is final and returns false, so
 * these subclasses also keep the image content type.
 */
package org.alreto.daap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import org.alreto.core.util.ImageScaler;
import org.alreto.db.Field;
import org.alreto.db.Track;
import org.alreto.web.WebConnection;

class HandlerNowPlayingArtwork extends AbstractHandler {
  @Override
  Block handleDAAP(DaapServer daap, WebConnection con) throws IOException {
    Track track = daap.getPlayer().getCurrentTrack();
    int w = Integer.parseInt(con.getParameter("mw"));
    int h = Integer.parseInt(con.getParameter("mh"));
    handleArtwork(daap, con, track, w, h);
    return null;
  }
  @Override
  final boolean isStandardContentType() {
    return false;
  }
  protected void handleArtwork(DaapServer daap, WebConnection con, Track track, int w, int h) throws IOException {
    ByteBuffer buffer = null;
    String mimetype = null;
    if (track != null) {
      buffer = track.getImageBuffer();
      ByteBuffer newbuffer = ImageScaler.getInstance().getScaledImage(buffer, w, h, "JPG");
      // Getting the same buffer back means the scaler left the image as it was, so the track's own
      // MIME type applies; a new buffer is JPEG.
      if (newbuffer == buffer && buffer != null) {
        mimetype = track.get(Field.ImageMIMEType);
      }
      else if (newbuffer != null) {
        mimetype = "image/jpeg";
      }
      buffer = newbuffer;
    } 
    if (buffer != null) {
      con.addResponseHeader("Content-Type", mimetype);
      // Content length is the buffer's limit, matching the bytes written below.
      con.sendResponseHeaders(200, buffer.limit());
      WritableByteChannel channel = Channels.newChannel(con.getOutputStream());
      // Rewinding before and after the write leaves the possibly shared image buffer at position 0
      // for later use.
      buffer.rewind();
      channel.write(buffer);
      buffer.rewind();
      channel.close();
    }
    else {
      // No track or no image gives 404 with no body.
      con.sendResponseHeaders(404, -1);
    }
  }
}

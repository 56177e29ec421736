package org.alreto.player.spi;

import org.alreto.core.Session;
import org.alreto.db.Track;

/**
 * One entry of a player's playlist: a track and the session that queued it. Entries compare by
 * identity, so a track queued twice is two entries.
 */
class TrackSession {
	final Track track;
	final Session session;

	TrackSession(Track track, Session session) {
		this.track = track;
		this.session = session;
	}

	/**
	 * toString shows only the track, so two entries of one track print alike.
	 */
	public String toString() {
		return String.valueOf(track);
	}
}

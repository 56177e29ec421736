/*
 * Holds a player's queue as TrackSession entries, each pairing a track with the session that added
 * it, plus an optional shuffled ordering of the same entries. Every mutation runs under the
 * player's monitor and sits between begin and end. begin records whether the queue was empty and,
 * in shuffle mode, starts a batch for new entries. end shuffles that batch, appends it to the
 * shuffled order and tells the player the list changed. Navigation walks the shuffled order when
 * it exists, otherwise insertion order.
 */
package org.alreto.player.spi;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.alreto.core.Session;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Playlist;
import org.alreto.db.Track;

public class PlayerPlaylist implements ManualPlaylist {
	private final PlayerImpl player;
	/**
	 * Insertion order; the indexes taken by the public add and remove methods refer to this list.
	 */
	private List<TrackSession> list = new ArrayList<TrackSession>();
	/**
	 * Null while shuffle is off; otherwise it holds the same entries as list in random order.
	 */
	private List<TrackSession> shuffle;
	/**
	 * Entries added since begin; non-null only between begin and end while shuffling.
	 */
	private List<TrackSession> newtracks;
	private boolean wasempty;

	PlayerPlaylist(PlayerImpl player) {
		this.player = player;
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public void setName(String name) {
		throw new UnsupportedOperationException();
	}
	
	public int getUniqueID() {
		return 0;
	}

	public int getRevision() {
		return player.getRevision();
	}

	public void addAll(Playlist playlist) {
		synchronized (player) {
			addAll(playlist, size());
		}
	}

	public void mergeAll(Playlist playlist) {
		synchronized (player) {
			mergeAll(playlist, size());
		}
	}

	public void addAll(Playlist playlist, int index) {
		synchronized (player) {
			begin();
			Session session = Session.getCurrentSession();
			List<Track> newtracks = playlist.getTracks();
			for (int i = 0; i < newtracks.size(); i++) {
				Track track = newtracks.get(i);
				addTS(index++, new TrackSession(track, session));
			}
			end();
		}
	}

	public void mergeAll(Playlist playlist, int index) {
		synchronized (player) {
			begin();
			List<Track> oldtracks = getTracks();
			// The copy lets removeAll drop already queued tracks (by equals) without touching the
			// caller's playlist, so only new tracks are inserted, contiguously from index.
			List<Track> newtracks = new ArrayList<Track>(playlist.getTracks());
			newtracks.removeAll(oldtracks);
			Session session = Session.getCurrentSession();
			for (int i = 0; i < newtracks.size(); i++) {
				Track track = newtracks.get(i);
				addTS(index++, new TrackSession(track, session));
			}
			end();
		}
	}

	public void add(Track track) {
		synchronized (player) {
			add(track, size());
		}
	}

	public void add(Track track, int index) {
		synchronized (player) {
			begin();
			addTS(index, new TrackSession(track, Session.getCurrentSession()));
			end();
		}
	}

	public void clear() {
		synchronized (player) {
			begin();
			list.clear();
			if (shuffle != null)
				shuffle.clear();
			end();
		}
	}

	public Track remove(int index) {
		TrackSession ts;
		synchronized (player) {
			begin();
			ts = doRemove(index);
			end();
		}
		return ts.track;
	}

	public boolean removeTrack(Track track) {
		synchronized (player) {
			boolean found = false;
			begin();
			for (int i = 0; i < list.size(); i++) {
				// Tracks are matched by identity, and i-- makes the entry that shifts down into
				// slot i get checked too.
				if (list.get(i).track == track) {
					doRemove(i--);
					found = true;
				}
			}
			if (found)
				end();
			return found;
		}
	}

	public void removeAll(Playlist playlist) {
		synchronized (player) {
			Collection<Track> newtracks = new HashSet<Track>(playlist.getTracks());
			boolean found = false;
			begin();
			for (int i = 0; i < list.size(); i++) {
				if (newtracks.contains(list.get(i).track)) {
					doRemove(i--);
					found = true;
				}
			}
			if (found)
				end();
		}
	}

	public void removeAll(BitSet bitset) {
		synchronized (player) {
			if (bitset.cardinality() <= 0)
				return;

			begin();
			// Indices shift down by one for every entry already removed
			int diff = 0;
			for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i + 1)) {
				// With bits {1, 3}, list index 1 is removed first, then 3 - 1 = 2.
				TrackSession ts = list.remove(i - diff++);
				if (shuffle != null)
					shuffle.remove(ts);
			}
			end();
		}
	}

	public List<Track> getTracks() {
		synchronized (player) {
			List<Track> out = new ArrayList<Track>(list.size());
			for (int i = 0; i < list.size(); i++)
				out.add(list.get(i).track);
			return out;
		}
	}

	public Playlist sort(String key, String filter) {
		return this;
	}

	public int size() {
		synchronized (player) {
			return list.size();
		}
	}

	TrackSession getNextTrackSession(TrackSession ts, int direction, boolean auto, int repeat) {
		synchronized (player) {
			TrackSession oldts = ts;
			// On an automatic advance, track repeat replays the same entry if it is still queued.
			if (auto && repeat == 1) {
				ts = (list.contains(ts)) ? ts : null;
			} else {
				List<TrackSession> l = (shuffle == null) ? list : shuffle;
				int index = l.indexOf(ts);
				if (index < 0) {
					ts = null;
				} else {
					index += direction;
					// With 4 entries, index 3 plus 1 gives 4, which wraps to 0; a negative index
					// stays negative under Java's remainder and yields null.
					if (repeat == 2)
						index %= list.size();
					ts = (index < 0 || index >= l.size()) ? null : l.get(index);
				}
			}
			return ts;
		}
	}

	TrackSession getTrackSession(int index) {
		synchronized (player) {
			// In shuffle mode the index is a position in the shuffled order; list.size() bounds
			// both because they hold the same entries.
			return ((index < 0) || (index >= list.size())) ? null : (shuffle == null) ? list.get(index) : shuffle.get(index);
		}
	}

	private void begin() {
		if (shuffle != null)
			newtracks = new ArrayList<TrackSession>();
		wasempty = list.isEmpty();
	}

	private void end() {
		if (shuffle != null) {
			// Only the new batch is shuffled and appended, so entries already in the shuffled
			// order keep their positions.
			Collections.shuffle(newtracks);
			shuffle.addAll(newtracks);
			newtracks = null;
		}
		player.notifyListChanged(wasempty);
	}

	private void addTS(int ix, TrackSession ts) {
		// An index equal to the size appends; any other index inserts and shifts later entries up.
		if (ix == size())
			list.add(ts);
		else
			list.add(ix, ts);
		if (shuffle != null)
			newtracks.add(ts);
	}

	private TrackSession doRemove(int index) {
		TrackSession ts = list.remove(index);
		if (shuffle != null)
			shuffle.remove(ts);
		return ts;
	}

	int indexOf(TrackSession session) {
		synchronized (player) {
			return list.indexOf(session);
		}
	}

	void setShuffle(boolean shuffle) {
		synchronized (player) {
			if (shuffle) {
				// The shuffled order shares the same TrackSession objects as list, so indexOf and
				// remove work on both.
				this.shuffle = new ArrayList<TrackSession>(list);
				Collections.shuffle(this.shuffle);
			} else {
				this.shuffle = null;
			}
		}
	}

	boolean isShuffle() {
		synchronized (player) {
			return shuffle != null;
		}
	}
}

package org.alreto.player.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.alreto.core.ServiceContext;
import org.alreto.db.Field;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Track;
import org.alreto.player.Player;
import org.alreto.speaker.Speaker;

/**
 * Plays the tracks of its playlist, in play order, to its speakers on a thread of its own. The
 * "speakers" property lists the names of the speaker services it starts with, and "display" is
 * its display name. The player itself is the lock of its state and of its playlist; speakers are
 * only called without that lock held.
 */
public class PlayerImpl implements Player, Runnable {

	private ServiceContext context;
	private final PlayerPlaylist playlist = new PlayerPlaylist(this);
	private final List<Speaker> speakers = new CopyOnWriteArrayList<Speaker>();
	private Thread thread;
	private boolean cancelled;
	private TrackSession current;
	/** The visible index of the current entry, for when that entry is removed. */
	private int currentindex;
	private boolean paused;
	private int position;
	private int seekto = -1;
	private int repeat;
	private int volume = 100;
	private int revision;

	public void startService(ServiceContext context) {
		this.context = context;
		cancelled = false;
		if (context.getProperty("volume") != null) {
			volume = Integer.parseInt(context.getProperty("volume"));
		}
		if (context.getProperty("speakers") != null) {
			// Names are split at commas with any blanks around them, so "a, b" asks for the
			// speakers named a and b.
			String[] names = context.getProperty("speakers").split("\\s*,\\s*");
			for (int i = 0; i < names.length; i++) {
				Speaker speaker = context.getService(Speaker.class, "name=\"" + names[i].trim() + "\"");
				if (speaker == null) {
					context.warn("No speaker \"" + names[i] + "\"", null);
				} else {
					speaker.setPlayer(this);
				}
			}
		}
		thread = new Thread(this, "alreTo-" + context.getServiceName());
		thread.start();
	}

	public void stopService(ServiceContext context) {
		synchronized (this) {
			cancelled = true;
			notifyAll();
		}
		try {
			// Waits at most five seconds for the playing thread, then detaches the speakers either
			// way.
			thread.join(5000);
		} catch (InterruptedException ignored) {
		}
		for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
			i.next().setPlayer(null);
		}
	}

	public ServiceContext getContext() {
		return context;
	}

	public ManualPlaylist getPlaylist() {
		return playlist;
	}

	public synchronized int getRevision() {
		return revision;
	}

	/**
	 * Bumps the revision, wakes the playing thread and fires the event.
	 */
	private void changed(String event) {
		synchronized (this) {
			revision++;
			notifyAll();
		}
		context.fireEvent(event, null);
	}

	private synchronized void setCurrent(TrackSession ts) {
		current = ts;
		// The visible index is kept so that, if this entry is removed later, the one that takes
		// its place plays next. A new track also drops any pending seek.
		currentindex = ts == null ? -1 : playlist.indexOf(ts);
		position = 0;
		seekto = -1;
		changed("track");
	}

	/**
	 * Called by the playlist after each change, holding this lock. Playback starts when tracks
	 * arrive in an empty list; a removed current entry gives way to the one now at its place.
	 */
	void notifyListChanged(boolean wasempty) {
		if (current == null && wasempty && playlist.size() > 0) {
			setCurrent(playlist.getTrackSession(0));
		} else if (current != null && playlist.indexOf(current) < 0) {
			// When no entry has that index, as after removing the last one, the result is null and
			// playback waits.
			setCurrent(getVisible(currentindex));
		} else if (current != null) {
			// Entries added or removed before the current one shift its visible index.
			currentindex = playlist.indexOf(current);
		}
		changed("playlist");
	}

	/**
	 * The entry at a position of the visible list, also when the play order is shuffled.
	 */
	private TrackSession getVisible(int index) {
		for (int i = 0; i < playlist.size(); i++) {
			TrackSession ts = playlist.getTrackSession(i);
			// Every entry is scanned and its visible index compared; an index out of range,
			// including -1, gives null.
			if (playlist.indexOf(ts) == index) {
				return ts;
			}
		}
		return null;
	}

	public void run() {
		while (true) {
			TrackSession ts;
			synchronized (this) {
				while (!cancelled && current == null) {
					try {
						wait();
					} catch (InterruptedException ignored) {
					}
				}
				if (cancelled) {
					return;
				}
				// The entry is taken under the lock and played without it, so speakers are written
				// with the lock released.
				ts = current;
			}
			play(ts);
		}
	}

	/**
	 * Plays one entry until it ends, then moves on under the repeat mode. It returns early when
	 * the current entry changes or the player stops. Pausing and seeking flush the speakers, which
	 * are opened again before the next write.
	 */
	private void play(TrackSession ts) {
		AudioInputStream in = null;
		List<Speaker> opened = new ArrayList<Speaker>();
		try {
			in = ts.track.getAudioInputStream();
			AudioFormat format = in.getFormat();
			int framesize = format.getFrameSize();
			int size = speakers.isEmpty() ? 4096 : speakers.get(0).getBufferSize();
			// The first speaker's buffer size, cut to whole frames and at least one frame: 4096
			// bytes with 6-byte frames gives 4092.
			byte[] buf = new byte[Math.max(framesize, size - size % framesize)];
			long bytes = 0;
			ts.session.bumpTracksStarted();
			while (true) {
				boolean stop;
				boolean pause;
				int seek;
				synchronized (this) {
					// Waits only when paused with the speakers already flushed. Any notifyAll from
					// a change wakes it, and the loop checks everything again.
					if (paused && opened.isEmpty() && current == ts && !cancelled && seekto < 0) {
						wait();
					}
					stop = cancelled || current != ts;
					pause = paused;
					seek = stop ? -1 : seekto;
					// A pending seek is taken only once, and only when not stopping.
					seekto = stop ? seekto : -1;
				}
				if (stop) {
					if (!opened.isEmpty()) {
						flush();
					}
					return;
				}
				if (seek >= 0) {
					in.close();
					in = ts.track.getAudioInputStream();
					// Milliseconds to a byte offset in whole frames: 1500 ms at 44100 frames/s
					// with 4-byte frames is 66150 frames, or 264600 bytes.
					bytes = (long)(seek / 1000.0 * format.getFrameRate()) * framesize;
					// Decoded streams skip by reading, as skip() may count the encoded bytes.
					byte[] skip = new byte[8192];
					for (long skipped = 0; skipped < bytes;) {
						int n = in.read(skip, 0, (int)Math.min(skip.length, bytes - skipped));
						if (n < 0) {
							break;
						}
						skipped += n;
					}
				}
				// Flushing drops audio buffered from before the pause or seek. Clearing opened
				// makes the speakers open again before the next write.
				if ((pause || seek >= 0) && !opened.isEmpty()) {
					flush();
					opened.clear();
				}
				if (pause) {
					continue;
				}
				// Also a speaker added while the track plays is opened before its first write.
				for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
					Speaker speaker = i.next();
					if (!opened.contains(speaker)) {
						speaker.open(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(),
							format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED, format.isBigEndian());
						if (speaker.hasGain()) {
							speaker.setGain(getGain(ts.track));
						}
						opened.add(speaker);
					}
				}
				int n = in.read(buf);
				if (n < 0) {
					break;
				}
				for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
					i.next().write(buf, 0, n);
				}
				bytes += n;
				synchronized (this) {
					if (current == ts) {
						// Bytes to milliseconds: 352800 bytes of 4-byte frames at 44100 frames/s
						// is 2000 ms. It is skipped once the entry is no longer current, so the
						// next entry's 0 stays.
						position = (int)(bytes * 1000 / (format.getFrameRate() * framesize));
					}
				}
			}
			// Draining lets the speakers play out their buffered audio before the track counts as
			// completed.
			for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
				i.next().drain();
			}
			ts.session.bumpTracksCompleted();
			synchronized (this) {
				// Moves on only if no other entry was chosen while this one played or drained.
				if (current == ts) {
					setCurrent(playlist.getNextTrackSession(ts, 1, true, repeat));
				}
			}
		} catch (Exception e) {
			context.warn("Can't play " + ts.track.getFile(), e);
			synchronized (this) {
				if (current == ts) {
					try {
						// A pause, so that a list of unplayable tracks does not spin.
						wait(1000);
					} catch (InterruptedException ignored) {
					}
					if (current == ts) {
						setCurrent(playlist.getNextTrackSession(ts, 1, false, repeat));
					}
				}
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void flush() {
		for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
			i.next().flush();
		}
	}

	/**
	 * The speaker gain in dB: the track's Gain, and the volume as a level from 0 to 100.
	 */
	private synchronized float getGain(Track track) {
		Float gain = track == null ? null : track.get(Field.Gain);
		// Volume adds a level in dB to the track gain: 50 gives 20·log10(0.5), about -6 dB. 0
		// gives minus infinity and so the -80 floor; the sum stays within -80 to 6 dB.
		double db = (gain == null ? 0 : gain) + 20 * Math.log10(volume / 100.0);
		return (float)Math.max(-80, Math.min(6, db));
	}

	public void playNext() {
		synchronized (this) {
			setCurrent(current == null ? playlist.getTrackSession(0) : playlist.getNextTrackSession(current, 1, false, repeat));
		}
	}

	public void playPrevious() {
		synchronized (this) {
			TrackSession previous = current == null ? null : playlist.getNextTrackSession(current, -1, false, repeat);
			if (previous == null) {
				// Without an earlier entry the current track starts over; with no current track,
				// seek does nothing.
				seek(0);
			} else {
				setCurrent(previous);
			}
		}
	}

	public void setCurrentTrackIndex(int index) {
		synchronized (this) {
			setCurrent(getVisible(index));
		}
	}

	public void seek(int ms) {
		synchronized (this) {
			if (current == null) {
				return;
			}
			seekto = Math.max(0, ms);
			// A negative target becomes 0, and the position reports the target before the playing
			// thread reaches it.
			position = seekto;
		}
		changed("seek");
	}

	public void setPaused(boolean paused) {
		synchronized (this) {
			this.paused = paused;
		}
		changed("pause");
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public synchronized int getTrackPosition() {
		return position;
	}

	/**
	 * The rest of the current track, and all of the tracks after it in play order.
	 */
	public synchronized long getRemaining() {
		long remaining = 0;
		// The walk passes repeat 0, not the player's mode. A track without a duration counts as 0,
		// and the result is never below 0.
		for (TrackSession ts = current; ts != null; ts = playlist.getNextTrackSession(ts, 1, false, 0)) {
			Integer duration = ts.track.get(Field.Duration);
			remaining += duration == null ? 0 : duration;
		}
		return current == null ? 0 : Math.max(0, remaining - position);
	}

	public void setShuffle(boolean shuffle) {
		playlist.setShuffle(shuffle);
		changed("shuffle");
	}

	public boolean getShuffle() {
		return playlist.isShuffle();
	}

	public void setRepeat(int repeat) {
		synchronized (this) {
			this.repeat = repeat;
		}
		changed("repeat");
	}

	public synchronized int getRepeat() {
		return repeat;
	}

	public synchronized int getCurrentTrackIndex() {
		return current == null ? -1 : playlist.indexOf(current);
	}

	public synchronized Track getCurrentTrack() {
		return current == null ? null : current.track;
	}

	public void setVolume(int volume) {
		Track track;
		synchronized (this) {
			// Clamped to 0..100. The gain is computed and set after the lock is released, as
			// speakers are never called while it is held.
			this.volume = Math.max(0, Math.min(100, volume));
			track = getCurrentTrack();
		}
		float gain = getGain(track);
		for (Iterator<Speaker> i = speakers.iterator(); i.hasNext();) {
			Speaker speaker = i.next();
			if (speaker.hasGain()) {
				speaker.setGain(gain);
			}
		}
		changed("volume");
	}

	public synchronized int getVolume() {
		return volume;
	}

	public Collection<Speaker> getAvailableSpeakers() {
		List<Speaker> available = new ArrayList<Speaker>();
		String[] names = context.getServiceNames();
		for (int i = 0; i < names.length; i++) {
			// Each started service name is tried as a speaker name. When none matches, a speaker
			// factory may create one.
			Speaker speaker = context.getService(Speaker.class, "name=\"" + names[i] + "\"");
			if (speaker != null) {
				available.add(speaker);
			}
		}
		return available;
	}

	public void addSpeaker(Speaker speaker) {
		if (!speakers.contains(speaker)) {
			speakers.add(speaker);
			changed("speakers");
		}
	}

	public void removeSpeaker(Speaker speaker) {
		if (speakers.remove(speaker)) {
			// Flushed after it leaves the list, because the playing thread no longer flushes or
			// drains it.
			speaker.flush();
			changed("speakers");
		}
	}

	public Collection<Speaker> getSpeakers() {
		return Collections.unmodifiableList(new ArrayList<Speaker>(speakers));
	}

	public String getDisplayName() {
		String display = context.getProperty("display");
		return display == null ? context.getServiceName() : display;
	}

	public Map<String, Object> reportState() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", getDisplayName());
		map.put("track", getCurrentTrackIndex());
		map.put("position", getTrackPosition());
		map.put("paused", isPaused());
		map.put("volume", getVolume());
		map.put("speakers", getSpeakers());
		return map;
	}
}

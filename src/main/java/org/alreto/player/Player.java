package org.alreto.player;

import java.util.Collection;

import org.alreto.core.ControlMethod;
import org.alreto.core.Service;
import org.alreto.db.ManualPlaylist;
import org.alreto.db.Track;
import org.alreto.speaker.Speaker;

/**
 * Class representing a Player. A player acts as an agent than can be controlled remotely to prepare a play list of
 * tracks.
 */
public interface Player extends Service {
	/**
	 * (Play) Return the playlist in use by this player
	 * 
	 * @return The list
	 */
	@ControlMethod(params = {}, auth = "play", help = "Return the playlist in use by this player")
	ManualPlaylist getPlaylist();

	/**
	 * (Play) Skip to the next Track
	 */
	@ControlMethod(params = {}, auth = "play", help = "Skip to the next Track")
	void playNext();

	/**
	 * (Play) Skip to the previous Track
	 */
	@ControlMethod(params = {}, auth = "play", help = "Skip to the previous Track")
	void playPrevious();

	/**
	 * (Play) Play the Track at the specifed position in the playlist.
	 * 
	 * @param index
	 *            The position of the track in the list
	 */
	@ControlMethod(params = { "index" }, auth = "play", help = "Play the Track at the specifed position in the playlist")
	void setCurrentTrackIndex(int index);

	/**
	 * (Play) Seek to the specified milliseconds in the current Track
	 * 
	 * @param ms
	 *            The millisecond position
	 */
	@ControlMethod(params = { "ms" }, auth = "play", help = "Seek to the specified milliseconds in the current Track")
	void seek(int ms);

	/**
	 * (Play) Pause or unpause the Player
	 * 
	 * @param paused
	 *            true to pause the Player, false to resume playing
	 */
	@ControlMethod(params = { "paused" }, auth = "play", help = "Pause or unpause the Player")
	void setPaused(boolean paused);

	/**
	 * Return whether the Player is paused
	 * 
	 * @return The playing state
	 */
	@ControlMethod(params = {}, help = "Return whether the Player is paused")
	boolean isPaused();

	/**
	 * Return the number of milliseconds into the currently playing Track
	 * 
	 * @return The milliseconds into the track
	 */
	@ControlMethod(params = {}, help = "Return the number of milliseconds into the currently playing Track")
	int getTrackPosition();

	/**
	 * Return the number of milliseconds remaining in the Playlist
	 * 
	 * @return The milliseconds remaining
	 */
	@ControlMethod(params = {}, help = "Return the number of milliseconds remaining in the Playlist")
	long getRemaining();

	/**
	 * (Play) Set whether the Player is to shuffle or not
	 * 
	 * @param shuffle
	 *            true to shuffle
	 */
	@ControlMethod(params = { "shuffle" }, auth = "play", help = "Set whether the Player is to shuffle or not")
	void setShuffle(boolean shuffle);

	/**
	 * (Play) Set the Player repeat mode: none(0), track only(1) or playlist(2)
	 * 
	 * @param repeat
	 *            The mode
	 */
	@ControlMethod(params = { "repeat" }, auth = "play", help = "Set the Player repeat mode: none(0), track only(1) or playlist(2)")
	void setRepeat(int repeat);

	/**
	 * Return the Repeat mode - none(0), track only(1) or playlist (2)
	 * 
	 * @return The repeat mode
	 */
	@ControlMethod(params = {}, help = "Return the Repeat mode - none(0), track only(1) or playlist (2)")
	int getRepeat();

	/**
	 * Return whether the Player is set to shuffle
	 * 
	 * @return The shuffler state
	 */
	@ControlMethod(params = {}, help = "Return whether the Player is set to shuffle")
	boolean getShuffle();

	/**
	 * Return the position in the playlist of the currently playing Track, or -1 if no Track is playing
	 * 
	 * @return The index
	 */
	@ControlMethod(params = {}, help = "Return the position in the playlist of the currently playing Track, or -1 if no Track is playing")
	int getCurrentTrackIndex();

	/**
	 * (Play) Set the volume, between 0 and 100
	 * 
	 * @param volume
	 *            The volume
	 */
	@ControlMethod(params = { "volume" }, auth = "play", help = "Set the volume, between 0 and 100")
	void setVolume(int volume);

	/**
	 * Return the volume, between 0 and 100
	 * 
	 * @return The volume
	 */
	@ControlMethod(params = {}, help = "Return the volume, between 0 and 100")
	int getVolume();

	/**
	 * (Play) List the Speakers available to this Player
	 * 
	 * @return The speakers
	 */
	@ControlMethod(params = {}, auth = "play", help = "List the names of the Speakers available to this Player")
	Collection<Speaker> getAvailableSpeakers();

	/**
	 * Add the given speaker
	 * 
	 * @param speaker
	 *            The speaker
	 */
	void addSpeaker(Speaker speaker);

	/**
	 * Remove the given speaker
	 * 
	 * @param speaker
	 *            The speaker
	 */
	void removeSpeaker(Speaker speaker);

	/**
	 * (Play) Get the list of speakers in use by this Player
	 * 
	 * @return The speakers
	 */
	@ControlMethod(params = {}, auth = "play", help = "Get the list of speakers in use by this Player")
	Collection<Speaker> getSpeakers();

	/**
	 * Return the track currently playing
	 * 
	 * @return The Track
	 */
	Track getCurrentTrack();
	
	/**
	 * Fetch the revision number of this player
	 * 
	 * @return The player revision
	 */
	int getRevision();
	
	/**
	 * Fetch the display name of this player 
	 * 
	 * @return The display name
	 */
	String getDisplayName();
}

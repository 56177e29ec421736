package org.alreto.db;

import java.io.Serializable;
import java.util.List;

import org.alreto.core.ControlMethod;

/**
 * A textual playlist; a named list of tracks
 */
public interface Playlist extends Serializable {

	/**
	 * Get the name of the playlist
	 */
	public String getName();

	/**
	 * Renaming here does not change the name under which Database.putPlaylist stored this
	 * playlist.
	 */
	public void setName(String name);

	/**
	 * Get the database revision number on the Playlist. The revision is
	 * incremented every time the list of files in the Playlist changes.
	 */
	public int getRevision();

	/**
	 * Get the unique identification number of this playlist. Playlists are
	 * locally persistent: their IDs will never change, and therefore it will be
	 * inherently diffable, but new playlists will always receive a higher ID,
	 * and therefore they will usually (but not guaranteed) be displayed at the
	 * bottom of lists.
	 */
	public int getUniqueID();

	/**
	 * Get the tracks in this Playlist as a List.
	 */
	@ControlMethod(params = {}, help = "Return the List of tracks in this Playlist", auth = "*")
	public List<Track> getTracks();

	/**
	 * Get the tracks in this Playlist, sorted by the specified field, and
	 * optionally filtering to tracks that contain the specified filter string.
	 * 
	 * @param sort
	 *            the field to sort by; if null, no sorting is applied
	 * @param filter
	 *            the text to filter on; if null, no filtering is applied.
	 */
	@ControlMethod(params = { "sort", "filter" }, help = "Return the List of tracks in this Playlist - 'sort' is the key to sort by, eg 'Title','Artist', and 'filter' is the text to filter on", auth = "*")
	public Playlist sort(String sort, String filter);

	/**
	 * Get the number of Tracks in this Playlist
	 */
	@ControlMethod(params = {}, help = "Get the number of Tracks in this Playlist")
	public int size();
}

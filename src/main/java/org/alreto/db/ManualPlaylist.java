package org.alreto.db;

import java.util.BitSet;

import org.alreto.core.ControlMethod;

/**
 * A playlist which was manually created, and contents arbitrarily changed by
 * hand
 */
public interface ManualPlaylist extends Playlist {
	/**
	 * Add the tracks from the specified playlist.
	 */
	@ControlMethod(params = "playlist", help = "Add the tracks from the specified Playlist")
	public void addAll(Playlist playlist);

	/**
	 * Add all the tracks from the specified playlist which do not already
	 * appear in this playlist.
	 */
	@ControlMethod(params = "playlist", help = "Add non-duplicate tracks from the specified Playlist")
	public void mergeAll(Playlist playlist);

	/**
	 * Add the tracks from the specified playlist at the specified index.
	 */
	@ControlMethod(params = { "playlist", "index" }, help = "Add the tracks from the specified Playlist at the specified position")
	public void addAll(Playlist playlist, int index);

	/**
	 * Add all the tracks from the specified playlist which do not already
	 * appear in this playlist, at the specified position
	 */
	@ControlMethod(params = { "playlist", "index" }, help = "Add non-duplicate tracks from the specified Playlist at the specified position")
	public void mergeAll(Playlist playlist, int index);

	/**
	 * Add the specified Track to the Playlist
	 */
	@ControlMethod(params = "track", help = "Add the specified Track to the Playlist")
	public void add(Track track);

	/**
	 * Add the specified Track to the Playlist
	 */
	@ControlMethod(params = { "track", "position" }, help = "Add the specified Track to the Playlist at the specified position")
	public void add(Track track, int position);

	/**
	 * Clear this Playlist
	 */
	@ControlMethod(params = {}, help = "Clear the Playlist")
	public void clear();

	/**
	 * Remove and return the Track at the n'th position in the playlist
	 */
	@ControlMethod(params = "index", help = "Delete the Track at the specified position")
	public Track remove(int index);

	/**
	 * Remove all occurence of the specified Track from this playlist
	 */
	@ControlMethod(params = "track", help = "Remove all occurances of the Track from the playlist")
	public boolean removeTrack(Track track);

	/**
	 * Remove all tracks of the specified playlist from this playlist
	 */
    @ControlMethod(params = "playlist", help = "Remove all tracks from the specified Playlist from this Playlist")
	public void removeAll(Playlist playlist);


	/**
	 * Remove the tracks at the set indices from this playlist
	 */
    @ControlMethod(params = "playlist", help = "Remove tracks at the specified indices from this Playlist")
	public void removeAll(BitSet indices);

}

package org.alreto.db;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.alreto.core.ControlMethod;
import org.alreto.core.Service;

/**
 * The global music database. This class manages tracks and playlists, and is
 * threadsafe
 */
public interface Database extends Service {
	/**
	 * Create a new Track. It will be filled with the specified fields. Note
	 * that setting a file will affect FileSize and LastModifed fields.
	 */
	public Track create(FieldMap fields);

	/**
	 * Get all the tracks in the database. *The tracks are commited at the time
	 * of call* Changes since then will not be reflected.
	 */
	@ControlMethod(params = {}, help = "Return a Collection with all the Tracks in the Database")
	public Collection<Track> getTracks();

	/**
	 * Get the Track files satisfying the specified search string
	 */
	public List<Track> getTracks(String search, String elements);

	/**
	 * Get the revision number of the database. Every change increases the
	 * revision.
	 */
	@ControlMethod(params = {}, help = "Return the revision number of the Database")
	public int getRevision();

	/**
	 * The the number of tracks in this database
	 */
	@ControlMethod(params = {}, help = "Return the number of tracks in this Database")
	public int size();

	/**
	 * Get the n'th track. synchronize externally for fetch atomicity
	 */
	public Track getTrack(int index);

	/**
	 * Commit any unwritten track and database changes to disk. Any changes not
	 * written will not be visible once a new search has been performed. If
	 * offline, this will fail.
	 */
	@ControlMethod(params = {}, auth = "edit", help = "Commit any pending database changes (new or modified tracks) to the database.")
	public void commit();

	/**
	 * Get the (Manual|Smart)Playlist with the specified name
	 */
	@ControlMethod(params = "name", auth = "*", help = "Get the Playlist with the specified name")
	public Playlist getPlaylist(String name);

	/**
	 * Get a list of the Playlists.
	 */
	@ControlMethod(params = {}, auth = "*", help = "Get the list of Playlist names")
	public Collection<String> getPlaylists();

	/**
	 * Store (possibly overwriting) the playlist with the specified name
	 */
	@ControlMethod(params = { "name", "playlist" }, auth = "playlist", help = "Store (possibly overwriting) the playlist with the specified name")
	public void putPlaylist(String name, Playlist playlist);

	/**
	 * Update the fields on the specified Track.
	 */
	@ControlMethod(params = { "track", "changes" }, auth = "edit", help = "Update the fields on the specified Track. The track file will be updated immediately, the database only on the next commit")
	public void updateTrack(int track, FieldMap updates) throws IOException;

	/**
	 * Create a new manual playlist
	 */
	public ManualPlaylist createManualPlaylist();

	/**
	 * Create a new smart playlist
	 */
	public SmartPlaylist createSmartPlaylist(String query);

	/**
	 * Takes or releases the database lock, depending on the flag. Callers that read several values
	 * which must agree, such as size() and then getTrack(index), need to hold it across those
	 * calls. Every lock(true) must be paired with a lock(false), or other users of the database
	 * will stay blocked.
	 */
	public void lock(boolean lock);
}

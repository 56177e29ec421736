package org.alreto.db;

/**
 * A SmartPlaylist is generated on-demand by a query-string script, and returns
 * a playlist of all the matching tracks. It is not editable directly --- direct
 * editing requires an immutalisation process; a playlist can be defined for
 * your convenience
 */
public interface SmartPlaylist extends Playlist {

	/**
	 * Get the query that generates the content of this SmartPlaylist
	 */
	public String getQuery();

	/**
	 * Set the query that generates the content of this SmartPlaylist
	 */
	public void setQuery(String query);
}

package org.alreto.db;

import org.alreto.core.util.AbstractMatcher;

/**
 * Matching of tracks
 */
public class TrackMatcher extends AbstractMatcher<Track> {

	public TrackMatcher(String query) {
		super(query);
	}

	@Override
	public Object getProperty(Track track, String id) {
		if (id.equals("Age")) {
			// LastModified is held in seconds since the epoch, which is why it is multiplied by
			// 1000 below to compare with currentTimeMillis.
			Integer touch = track.get(Field.LastModified);
			if (touch != null) {
				// days since the last modification
				long touchtime = 1000L * touch.intValue();
				// Integer division rounds down to whole days. For example, 1.9 days ago gives 1. A
				// future timestamp less than a day ahead gives 0.
				return (int) ((System.currentTimeMillis() - touchtime) / 86400000L);
			} else {
				return null;
			}
		} else {
			AbstractField field = Field.getByName(id);
			Object value = field == null ? null : track.get(field);
			if (value == null) {
				if (field instanceof Field
						&& ((Field) field).getType() == Boolean.class) {
					return false;
				} else {
					return null;
				}
			} else {
				// A derived field is computed here through Track.get, and a stored field returns
				// its stored value.
				return value;
			}
		}
	}
}

package org.alreto.db;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.sound.sampled.AudioInputStream;

import org.alreto.core.ControlMethod;

/**
 * An abstract track, which can be played back in AlreTo. Multiple instances of
 * this interface can forward to the same actual track on disk data.
 */
public interface Track {
	/**
	 * Get the (run-long) index of this track. Users should synchronise on
	 * LocalDatabase whilst using this integer.
	 */
	public int getIndex();

	/**
	 * Get the property of the specified field. If this is not an explicit
	 * subfield, it will be computed accordingly
	 */
	@ControlMethod(params = { "field" }, help = "Return the named Field from this Track")
	public <T> T get(AbstractField<T> field);

	/**
	 * Get the file containing this track data
	 */
	public File getFile();

	/**
	 * Get an InputStream which gives the track data.
	 */
	public AudioInputStream getAudioInputStream() throws IOException;

	/**
	 * Get the audio album art for this track, on-the-fly if necessary. getType
	 * will tell you what buffertype to expect; user responsible for ensuring an
	 * image of the correct size is returned.
	 */
	public ByteBuffer getImageBuffer() throws IOException;

	/**
	 * Iterates the stored Field entries that this track has. Derived fields are not included,
	 * because it yields Field instances only.
	 */
	public Iterator<Field<?>> getFields();

	/**
	 * Delete the database track; the underlying file is untouched
	 */
	public void delete();

	/**
	 * Update the fields on the track information
	 */
	@ControlMethod(params = { "changes" }, auth = "edit", help = "Update the fields on this Track")
	public void update(FieldMap changes) throws IOException;
}

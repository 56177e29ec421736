package org.alreto.ff;

import java.io.File;
import java.io.IOException;

import org.alreto.db.FieldMap;
import org.alreto.db.Track;

/**
 * Writes the tags of a music file. Implemented by the readers of formats that can be edited.
 */
public interface TrackWriter {

    /**
     * Write the whole tag state of a file: a mapped field missing from the map is removed from
     * the file, and read-only fields are ignored. When the map holds LastModified, the file keeps
     * that modification time.
     *
     * @return true if the file was written.
     */
    boolean write(File file, FieldMap fields) throws IOException;

    /**
     * Apply only the given changes to the file of a track; a null value removes the field.
     */
    void write(Track track, FieldMap changes) throws IOException;
}

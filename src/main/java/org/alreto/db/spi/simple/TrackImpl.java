/*
 * Acts as a lightweight handle to one track, identified by its index in a DatabaseImpl. Field
 * reads, field lists, updates and deletes all go to the database by that index. Derived values are
 * computed from the track itself and may be cached per handle. The stored file path, resolved
 * against a root property, is the basis for opening the audio through a TrackReader and for
 * mapping embedded image bytes.
 */
package org.alreto.db.spi.simple;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.alreto.db.AbstractField;
import org.alreto.db.DerivedField;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.Track;
import org.alreto.ff.TrackReader;

class TrackImpl implements Track {

    private int index;
    private DatabaseImpl db;
    private Map<Object, Object> properties;

    /**
     * Index 0 is rejected with IllegalArgumentException, so every handle has a nonzero index.
     */
    TrackImpl(int index, DatabaseImpl db) {
        if (index == 0) {
            throw new IllegalArgumentException();
        }
        this.index = index;
        this.db = db;
    }

    /**
     * Tracks are equal when the index matches and both use the very same database instance;
     * hashCode mixes the same two values.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof TrackImpl) && (index == ((TrackImpl) o).index) && (db == ((TrackImpl) o).db);
    }

    @Override
    public int hashCode() {
        return index ^ db.hashCode();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Created lazily, so a track that never reads a cacheable derived field carries no map.
     */
    private synchronized Map<Object, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<Object, Object>();
        }
        return properties;
    }

    /**
     * Stored fields come from the database, and a missing Integer, Long, Float or Boolean becomes
     * 0 or false; other types, strings included, stay null. Derived fields are computed from this
     * track, and cacheable ones are kept in properties. A null result is not remembered and is
     * computed again on the next call.
     */
    public <T> T get(AbstractField<T> field) {
        if (field instanceof Field) {
            T val = (T) db.getField(index, (Field) field);
            if (val == null) {
                if (((Field) field).getType() == Integer.class) {
                    val = (T) Integer.valueOf(0);
                } else if (((Field) field).getType() == Long.class) {
                    val = (T) Long.valueOf(0);
                } else if (((Field) field).getType() == Float.class) {
                    val = (T) Float.valueOf(0);
                } else if (((Field) field).getType() == Boolean.class) {
                    val = (T) Boolean.FALSE;
                }
            }
            return val;
        }
        if (field instanceof DerivedField) {
            DerivedField dfield = (DerivedField) field;
            Object value = null;
            if (dfield.isCacheable()) {
                value = getProperties().get(dfield);
            }
            if (value == null) {
                value = dfield.get(this);
                if (dfield.isCacheable()) {
                    getProperties().put(dfield, value);
                }
            }
            return (T) value;
        }
        return null;
    }

    public File getFile() {
        String path = get(Field.File);
        if (path == null) {
            return null;
        }
        // A leading '$' stands for the global "root" property: "$/a/b.mp3" becomes the root
        // followed by "/a/b.mp3".
        if (path.charAt(0) == '$') {
            path = db.getContext().getGlobalProperty("root") + path.substring(1);
        }
        return new File(path);
    }

    public AudioInputStream getAudioInputStream() throws IOException {
        // The reader is chosen by the track's Type field, and unsupported formats surface as
        // IOException.
        TrackReader reader = TrackReader.getTrackReader(db.getContext(), get(Field.Type));
        try {
            return reader.getAudioInputStream(getFile());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    /**
     * Maps len bytes at offset off of the track's file as read-only. A zero offset or length, or a
     * file that does not exist, yields null.
     */
    public ByteBuffer getImageBuffer() throws IOException {
        int off = get(Field.ImageOffset), len = get(Field.ImageLength);
        File file = getFile();
        if (off == 0 || len == 0 || !file.exists()) {
            return null;
        }
        FileChannel in = new FileInputStream(file).getChannel();
        try {
            // A mapped buffer stays valid after its channel is closed, so closing the channel here is
            // fine; it is closed when mapping fails too.
            return in.map(FileChannel.MapMode.READ_ONLY, off, len);
        } finally {
            in.close();
        }
    }

    /**
     * Walks the set bits of the database's field bitset for this track, and each bit position
     * selects the matching entry of Field.ALLFIELDS; removal is not supported.
     */
    public Iterator<Field<?>> getFields() {
        final BitSet fields = db.getFields(index);
        return new Iterator<Field<?>>() {

            int i = fields.nextSetBit(0);

            public boolean hasNext() {
                return i != -1;
            }

            public Field<?> next() {
                int oldi = i;
                i = fields.nextSetBit(i + 1);
                return Field.ALLFIELDS[oldi];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Produces {ix:<index>, name:value, ...}, with string values in double quotes.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{ix:" + index);
        for (Iterator<Field<?>> i = getFields(); i.hasNext();) {
            Field<?> field = i.next();
            Object o = get(field);
            if (o instanceof String) {
                o = "\"" + o + "\"";
            }
            sb.append(", " + field.getName() + ":" + o);
        }
        sb.append("}");
        return sb.toString();
    }

    public void update(FieldMap map) throws IOException {
        db.updateTrack(getIndex(), map);
    }

    public void delete() {
        db.deleteTrack(getIndex());
    }
}

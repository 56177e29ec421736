/*
 * Reads and rewrites the ID3v2 tag of MP3 files, and derives bit rate, sample rate and duration
 * from the first MPEG frame. readTag parses the tag header and frames and notes any ID3v1 tag at
 * the end. read maps the frames into fields through TagMapper and then scans the audio after the
 * tag. write maps every field back onto a copy of the frame list and skips tags that have not
 * changed. It then rewrites the tag in place, or into a new file with the audio copied after it.
 */
package org.alreto.ff.spi.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.alreto.core.util.FileUtils;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.Track;
import org.alreto.ff.TrackReader;
import org.alreto.ff.TrackWriter;

/**
 * Reads and writes the ID3v2 tags of MP3 files, and reads the MPEG frame headers for the audio
 * fields. Holds no state but the gain storage kinds, so one instance serves all threads.
 */
public class MP3Handler extends TrackReader implements TrackWriter {

    /**
     * Bit rates in kbit/s by [MPEG-1 ? 0 : 1][layer - 1][index].
     */
    private static final int[][][] BITRATES = {
        {
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        },
        {
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
        },
    };

    /**
     * These are indexed by the header's sample rate index for MPEG-1; MPEG-2 halves them and
     * MPEG-2.5 quarters them.
     */
    private static final int[] SAMPLERATES = { 44100, 48000, 32000 };

    /**
     * Padding left after a tag that had to grow, so that later edits fit in place.
     */
    private static final int PADDING = 1024;

    /**
     * A concurrent set, so the kinds can change while other threads read or write files; "itunes"
     * is on by default.
     */
    private final Set<String> gainstorage = ConcurrentHashMap.newKeySet();



    public MP3Handler() {
        gainstorage.add("itunes");
    }



    /**
     * Choose whether a gain is stored as "itunes" (iTunNORM), "replaygain" (RGAD) or "rva"
     * (RVAD, or RVA2 in a version 4 tag) frames.
     */
    public void setGainStorage(String kind, boolean store) {
        if (store) {
            gainstorage.add(kind);
        }
        else {
            gainstorage.remove(kind);
        }
    }



    public boolean getGainStorage(String kind) {
        return gainstorage.contains(kind);
    }



    /**
     * The tag of a file as read: its frames, its version and the bytes it takes up, padding
     * included.
     */
    private static class ID3v2 {
        List<Tag> tags = new ArrayList<Tag>();
        /**
         * The version stays 3 and the length stays 0 when the file has no ID3v2 tag, so a new tag
         * is written as version 3.
         */
        int version = 3;
        int length;
        boolean v1;
    }



    /**
     * Read the ID3v2 tag at the start of a file, and look for an ID3v1 tag at its end.
     */
    private static ID3v2 readTag(FileChannel in) throws IOException {
        ID3v2 id3 = new ID3v2();
        ByteBuffer header = ByteBuffer.allocate(10);
        in.read(header, 0);
        header.flip();
        // The ten header bytes are "ID3", the major version, a skipped revision byte, the flags,
        // and a syncsafe size that excludes the header.
        if (header.remaining() == 10 && header.get() == 'I' && header.get() == 'D' && header.get() == '3') {
            id3.version = header.get();
            header.get();
            int flags = header.get() & 0xff;
            int size = Tag.readSyncInt(header);
            // A footer, flagged by 0x10, adds another 10 bytes to the space the tag takes up.
            id3.length = 10 + size + ((flags & 0x10) != 0 ? 10 : 0);
            ByteBuffer body = ByteBuffer.allocate(size);
            in.read(body, 10);
            body.flip();
            // A whole tag unsynchronised (2.2 and 2.3) has a zero byte after each 0xff.
            if ((flags & 0x80) != 0 && id3.version < 4) {
                ByteBuffer plain = ByteBuffer.allocate(size);
                byte last = 0;
                while (body.hasRemaining()) {
                    byte b = body.get();
                    // Drops each zero that follows 0xff, so ff 00 e0 becomes ff e0.
                    if (!(last == (byte)0xff && b == 0)) {
                        plain.put(b);
                    }
                    last = b;
                }
                plain.flip();
                body = plain;
            }
            if ((flags & 0x40) != 0 && id3.version > 2) {
                // Version 3 gives the extended header size without its own 4 size bytes; version 4
                // gives a syncsafe count that includes them. The position is clamped so that a bad
                // size cannot pass the body's end.
                int extsize = id3.version == 3 ? body.getInt() + 4 : Tag.readSyncInt(body);
                body.position(Math.min(body.limit(), extsize));
            }
            if (id3.version >= 2 && id3.version <= 4) {
                Tag tag;
                while ((tag = Tag.read(body, id3.version, 10)) != null) {
                    id3.tags.add(tag);
                }
            }
        }
        ByteBuffer v1 = ByteBuffer.allocate(3);
        // An ID3v1 tag is the last 128 bytes and starts with TAG. The size check keeps that region
        // from overlapping the ID3v2 tag.
        if (in.size() >= 128 + id3.length && in.read(v1, in.size() - 128) == 3) {
            id3.v1 = v1.get(0) == 'T' && v1.get(1) == 'A' && v1.get(2) == 'G';
        }
        return id3;
    }



    public FieldMap read(File file) throws IOException {
        FieldMap fields = new FieldMap();
        File absfile = FileUtils.getAbsoluteFile(file);
        FileChannel in = new RandomAccessFile(absfile, "r").getChannel();
        try {
            ID3v2 id3 = readTag(in);
            TagMapper mapper = new TagMapper(this);
            for (Iterator<Tag> i = id3.tags.iterator(); i.hasNext();) {
                try {
                    mapper.setFields(i.next(), fields);
                }
                catch (Exception e) {
                    fields.put(Field.Warning, Boolean.TRUE);
                }
            }
            fields.put(Field.File, file.getPath());
            fields.put(Field.Type, "mp3");
            fields.put(Field.FileSize, (int)in.size());
            fields.put(Field.LastModified, (int)(absfile.lastModified() / 1000));
            if (id3.v1) {
                fields.put(Field.ID3v1, Boolean.TRUE);
            }
            if (!id3.tags.isEmpty() || id3.length > 0) {
                fields.put(id3.version == 2 ? Field.ID3v22 : id3.version == 3 ? Field.ID3v23 : Field.ID3v24, Boolean.TRUE);
            }
            // The audio scan ends before any ID3v1 tag, so those 128 bytes do not count toward the
            // duration.
            readAudio(in, id3.length, in.size() - (id3.v1 ? 128 : 0), fields);
        }
        finally {
            in.close();
        }
        return fields;
    }



    /**
     * Set the audio fields from the first MPEG frame header after the tag, and from its Xing or
     * Info header if it has one. Without a frame count, the duration follows from the bit rate.
     */
    private static void readAudio(FileChannel in, long start, long end, FieldMap fields) throws IOException {
        // Only the first 64 KB after the tag are searched for a frame header; if none is found
        // there, no audio field is set.
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        in.read(buf, start);
        buf.flip();
        for (int i = 0; i + 4 <= buf.limit(); i++) {
            int h = buf.getInt(i);
            int version = (h >> 19) & 3;
            int layer = 4 - ((h >> 17) & 3);
            int bitrateix = (h >> 12) & 15;
            int samplerateix = (h >> 10) & 3;
            // Skips positions that lack the 11-bit frame sync, or that have a reserved version, a
            // reserved layer, a free or bad bit rate index, or a reserved sample rate index.
            if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer == 4 || bitrateix == 0 || bitrateix == 15 || samplerateix == 3) {
                continue;
            }
            boolean mpeg1 = version == 3;
            // MPEG-1 Layer III with index 9 gives BITRATES[0][2][9] = 128 kbit/s.
            int bitrate = BITRATES[mpeg1 ? 0 : 1][layer - 1][bitrateix];
            // Version 2 is MPEG-2 and version 0 is MPEG-2.5, so sample rate index 0 gives 44100,
            // 22050 or 11025 Hz.
            int samplerate = SAMPLERATES[samplerateix] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            boolean mono = ((h >> 6) & 3) == 3;
            int samplesperframe = layer == 1 ? 384 : layer == 3 && !mpeg1 ? 576 : 1152;
            long frames = -1;
            boolean vbr = false;
            // The Xing or Info header follows the 4-byte frame header and the side information.
            // The side information is 32 bytes for stereo MPEG-1, 17 for mono MPEG-1 or stereo
            // MPEG-2, and 9 for mono MPEG-2.
            int xing = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            if (xing + 12 <= buf.limit()) {
                int id = buf.getInt(xing);
                // Either id is accepted, but only the first marks the file as VBR. Flag bit 0 says
                // that a frame count follows.
                if (id == 0x58696e67 || id == 0x496e666f) {
                    vbr = id == 0x58696e67;
                    if ((buf.getInt(xing + 4) & 1) != 0) {
                        frames = buf.getInt(xing + 8) & 0xffffffffL;
                    }
                }
            }
            long bytes = end - start - i;
            // Durations are in ms. 10000 frames of 1152 samples at 44100 Hz give 261224. Without a
            // frame count, 4000000 bytes at 128 kbit/s give 4000000 * 8 / 128 = 250000, since
            // kbit/s equals bit/ms.
            long duration = frames >= 0 ? frames * samplesperframe * 1000 / samplerate : bytes * 8 / bitrate;
            if (vbr && duration > 0) {
                // The average rate over the whole audio, in kbit/s, replaces the first frame's
                // rate.
                bitrate = (int)(bytes * 8 / duration);
            }
            fields.put(Field.BitRate, bitrate);
            fields.put(Field.SampleRate, samplerate);
            if (mono) {
                fields.put(Field.Mono, Boolean.TRUE);
            }
            if (vbr) {
                fields.put(Field.VBR, Boolean.TRUE);
            }
            fields.put(Field.Duration, (int)duration);
            return;
        }
    }



    /**
     * Write the tag, in place when it fits in the old one, else followed by a copy of the audio.
     */
    public boolean write(File file, FieldMap fields) throws IOException {
        File absfile = FileUtils.getAbsoluteFile(file);
        RandomAccessFile raf = new RandomAccessFile(absfile, "rw");
        FileChannel in = raf.getChannel();
        try {
            ID3v2 id3 = readTag(in);
            List<Tag> tags = new ArrayList<Tag>(id3.tags);
            TagMapper mapper = new TagMapper(this);
            for (int i = 0; i < Field.ALLFIELDS.length; i++) {
                // Every field is passed, with absent ones as null, so the tag follows the whole
                // map.
                mapper.setTags(Field.ALLFIELDS[i], fields.get(Field.ALLFIELDS[i]), tags, id3.version);
            }
            ByteBuffer frames = getFrames(tags);
            // ByteBuffer.equals compares the remaining bytes, so an unchanged tag returns false
            // and leaves the file and its time untouched.
            if (frames.equals(getFrames(id3.tags))) {
                return false;
            }
            // A file without a tag has length 0, so it never takes the in-place path.
            boolean inplace = frames.limit() + 10 <= id3.length;
            // In place, the buffer keeps the old size and its unused tail stays zero as padding. A
            // grown tag gets PADDING extra bytes for later edits.
            ByteBuffer out = ByteBuffer.allocate(inplace ? id3.length : frames.limit() + 10 + PADDING);
            // Revision and flags are written as 0, so the new tag has no unsynchronisation,
            // extended header or footer.
            out.put(new byte[] { 'I', 'D', '3', (byte)id3.version, 0, 0 });
            // The size excludes the 10 header bytes, as readTag expects.
            Tag.writeSyncInt(out.capacity() - 10, out);
            out.put(frames);
            out.rewind();
            if (inplace) {
                in.write(out, 0);
            }
            else {
                File tmp = new File(absfile.getPath() + ".tmp");
                FileChannel tmpout = new FileOutputStream(tmp).getChannel();
                try {
                    tmpout.write(out);
                    // Copies everything after the old tag, including the audio and any ID3v1 tag,
                    // behind the new one.
                    in.transferTo(id3.length, in.size() - id3.length, tmpout);
                }
                finally {
                    tmpout.close();
                }
                // Closed before the rename so that the original file is no longer held open when
                // it is replaced.
                raf.close();
                if (!tmp.renameTo(absfile)) {
                    tmp.delete();
                    throw new IOException("Can't replace \"" + absfile + "\"");
                }
            }
        }
        finally {
            raf.close();
        }
        Integer lastmodified = fields.get(Field.LastModified);
        if (lastmodified != null) {
            // Set after the file is closed, so the writes above do not change the time again.
            absfile.setLastModified(lastmodified * 1000L);
        }
        return true;
    }



    private static ByteBuffer getFrames(List<Tag> tags) {
        int size = 0;
        for (Iterator<Tag> i = tags.iterator(); i.hasNext();) {
            size += i.next().length();
        }
        // Sized from a first pass over the frame lengths, then filled and flipped so it can be
        // written or compared.
        ByteBuffer frames = ByteBuffer.allocate(size);
        for (Iterator<Tag> i = tags.iterator(); i.hasNext();) {
            frames.put(i.next().getAsByteBuffer());
        }
        frames.flip();
        return frames;
    }



    public void write(Track track, FieldMap changes) throws IOException {
        File file = track.getFile();
        FieldMap fields = read(file);
        // Removed so the rewritten file keeps its new modification time unless the changes set
        // one.
        fields.remove(Field.LastModified);
        for (Iterator<Map.Entry<Field<?>, Object>> i = changes.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Field<?>, Object> e = i.next();
            if (e.getValue() == null) {
                fields.remove(e.getKey());
            }
            else {
                // putUntyped is used because each entry's value type is known only at run time.
                fields.putUntyped(e.getKey(), e.getValue());
            }
        }
        write(file, fields);
    }



    /**
     * Decode the file through the MP3 provider to 16-bit signed little-endian PCM.
     */
    public AudioInputStream getAudioInputStream(File file) throws IOException, UnsupportedAudioFileException {
        AudioInputStream in = AudioSystem.getAudioInputStream(FileUtils.getAbsoluteFile(file));
        AudioFormat format = in.getFormat();
        // The frame size is two bytes per channel and the frame rate equals the sample rate; false
        // makes the samples little-endian.
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
            format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
        return AudioSystem.getAudioInputStream(pcm, in);
    }
}

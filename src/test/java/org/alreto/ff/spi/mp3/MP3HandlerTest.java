package org.alreto.ff.spi.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;

import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.ff.TrackReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MP3HandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MP3Handler handler = (MP3Handler)TrackReader.getTrackReader("mp3");

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = MP3HandlerTest.class.getResourceAsStream("/mp3/" + name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] frame(int version, String name, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(name.getBytes());
        int n = content.length;
        out.writeBytes(version == 4 ? new byte[] { (byte)(n >> 21), (byte)(n >> 14 & 0x7f), (byte)(n >> 7 & 0x7f), (byte)(n & 0x7f) } : new byte[] { (byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n });
        out.writeBytes(new byte[] { 0, 0 });
        out.writeBytes(content);
        return out.toByteArray();
    }

    /** Writes an untagged test MP3 behind a tag of the given version and frames. */
    private File file(int version, byte[]... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) body.writeBytes(f);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'I', 'D', '3', (byte)version, 0, 0, (byte)(n >> 21), (byte)(n >> 14 & 0x7f), (byte)(n >> 7 & 0x7f), (byte)(n & 0x7f) });
        body.writeTo(out);
        out.writeBytes(resource("quiet.mp3"));
        File file = folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** Writes the gain as this kind of frame alone, and reads it back; NaN when none is read. */
    private float gainAs(String kind, File file, FieldMap fields, float gain) throws Exception {
        handler.setGainStorage("itunes", false);
        handler.setGainStorage(kind, true);
        try {
            fields.put(Field.Gain, gain);
            assertTrue(handler.write(file, fields));
            Float read = handler.read(file).get(Field.Gain);
            return read == null ? Float.NaN : read;
        } finally {
            handler.setGainStorage(kind, false);
            handler.setGainStorage("itunes", true);
        }
    }

    @Test
    public void roundTripID3v23() throws Exception {
        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), resource("quiet.mp3"));
        FieldMap fields = handler.read(file);
        assertNull(fields.get(Field.ID3v23));
        fields.put(Field.Title, "Größe");
        fields.put(Field.Artist, "Artist");
        fields.put(Field.Track, 4);
        fields.put(Field.NumTracks, 9);
        fields.put(Field.Disc, 1);
        fields.put(Field.Year, 1987);
        fields.put(Field.Genre, "Jazz");
        fields.put(Field.Comment, "A comment");
        fields.put(Field.Compilation, true);
        fields.put(Field.BPM, 120f);
        fields.put(Field.Gain, -3.0f);
        fields.put(Field.LastModified, 1000000000);
        assertTrue(handler.write(file, fields));
        assertEquals(1000000000000L, file.lastModified());

        FieldMap read = handler.read(file);
        for (Field<?> f : new Field<?>[] { Field.Title, Field.Artist, Field.Track, Field.NumTracks, Field.Disc, Field.Year,
                Field.Genre, Field.Comment, Field.Compilation, Field.BPM, Field.Duration, Field.BitRate }) {
            assertEquals(f.getName(), fields.get(f), read.get(f));
        }
        assertEquals(-3.0f, read.get(Field.Gain), 0.01f);
        assertSame(Boolean.TRUE, read.get(Field.ID3v23));
        assertFalse(handler.write(file, read));

        read.remove(Field.Artist);
        read.remove(Field.NumTracks);
        assertTrue(handler.write(file, read));
        read = handler.read(file);
        assertNull(read.get(Field.Artist));
        assertNull(read.get(Field.NumTracks));
        assertEquals(Integer.valueOf(4), read.get(Field.Track));
        assertEquals(-2.0f, gainAs("rva", file, read, -2.0f), 0.01f);
        // +3 dB is 3 below the 6 dB reference: sign bit and 30
        gainAs("replaygain", file, read, 3.0f);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("\u00ff\u00ff\u00ff\u00ff\u002e\u001e"));
    }

    @Test
    public void roundTripID3v24() throws Exception {
        File file = file(4, frame(4, "TIT2", "\u0003Grüße".getBytes("UTF-8")), frame(4, "TDRC", "\u00032004-05-06".getBytes()));
        FieldMap fields = handler.read(file);
        assertEquals("Grüße", fields.get(Field.Title));
        assertEquals(Integer.valueOf(2004), fields.get(Field.Year));
        assertSame(Boolean.TRUE, fields.get(Field.ID3v24));
        fields.put(Field.Title, "Neu");
        fields.put(Field.Album, "Ålbum");
        assertTrue(handler.write(file, fields));
        fields = handler.read(file);
        assertEquals("Neu", fields.get(Field.Title));
        assertEquals("Ålbum", fields.get(Field.Album));
        assertEquals(Integer.valueOf(2004), fields.get(Field.Year));
        assertSame(Boolean.TRUE, fields.get(Field.ID3v24));
        assertEquals(Integer.valueOf(32), fields.get(Field.BitRate));
        assertEquals(-3.0f, gainAs("rva", file, fields, -3.0f), 0.01f);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("RVA2"));
    }

    @Test
    public void badFrameSetsWarning() throws Exception {
        File file = file(3, frame(3, "TIT2", new byte[] { 3, 'a', (byte)0x80, 'b' }), frame(3, "TPE1", "\u0000Artist".getBytes()));
        FieldMap fields = handler.read(file);
        assertSame(Boolean.TRUE, fields.get(Field.Warning));
        assertEquals("Artist", fields.get(Field.Artist));
        // a frame that declares more bytes than the tag has left
        byte[] cut = { 'T', 'I', 'T', '2', 0, 0, 0, 15, 0, 0, 0, 'a', 'b' };
        fields = handler.read(file(3, frame(3, "TPE1", "\u0000Artist".getBytes()), cut));
        assertEquals("Artist", fields.get(Field.Artist));
    }

    @Test
    public void audioFieldsFromFrameHeaders() throws Exception {
        File file = folder.newFile("c.mp3");
        Files.write(file.toPath(), resource("quiet.mp3"));
        FieldMap cbr = handler.read(file);
        assertEquals(Integer.valueOf(32), cbr.get(Field.BitRate));
        assertEquals(Integer.valueOf(22050), cbr.get(Field.SampleRate));
        assertSame(Boolean.TRUE, cbr.get(Field.Mono));
        assertNull(cbr.get(Field.VBR));
        assertEquals(1000, cbr.get(Field.Duration), 80);

        Files.write(file.toPath(), resource("vbr.mp3"));
        FieldMap vbr = handler.read(file);
        assertSame(Boolean.TRUE, vbr.get(Field.VBR));
        assertSame(Boolean.TRUE, vbr.get(Field.ID3v1));
        assertEquals(1000, vbr.get(Field.Duration), 80);
        assertTrue(vbr.get(Field.BitRate) > 8 && vbr.get(Field.BitRate) < 128);

        AudioInputStream in = handler.getAudioInputStream(file);
        assertFalse(in.getFormat().isBigEndian());
        assertEquals(16, in.getFormat().getSampleSizeInBits());
        assertEquals(in.getFormat().getSampleRate() * 2, in.readAllBytes().length / in.getFormat().getChannels(), 8000);
    }
}

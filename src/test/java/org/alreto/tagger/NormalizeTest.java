/*
 * Runs the tagger's normalize command in a child JVM on copies of quiet.mp3 and loud.mp3 that are
 * made fresh for each test. Results are read back through the list command, or by searching the
 * raw file bytes for frame names. Cases cover track, album and automatic grouping, the choice of
 * tag kinds, dry runs, a database that keeps analyses, and a non-MP3 input.
 */
package org.alreto.tagger;

import static org.alreto.tagger.TaggerTest.copy;
import static org.alreto.tagger.TaggerTest.tagger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalizeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File dir;

    private float gain(String file) throws Exception {
        String out = tagger(dir, "list", file);
        // (?s) lets .* cross lines, so only the number after Gain(41): remains; "  Gain(41): -3.5"
        // gives -3.5. If no Gain line exists, the whole output is left and parseFloat throws.
        return Float.parseFloat(out.replaceAll("(?s).*Gain\\(41\\): ([-0-9.]+).*", "$1"));
    }

    private String content(String file) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so frame IDs in the binary file can be
        // found with contains.
        return new String(Files.readAllBytes(new File(dir, file).toPath()), "ISO-8859-1");
    }

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot();
        copy(dir, "quiet.mp3", "quiet.mp3");
        copy(dir, "loud.mp3", "loud.mp3");
    }

    @Test
    public void track() throws Exception {
        tagger(dir, "normalize", "--track", "89", "quiet.mp3", "loud.mp3");
        // In track mode each file is levelled on its own, so loud.mp3 gets about 6 dB less gain.
        assertEquals(gain("quiet.mp3") - 6.0, gain("loud.mp3"), 0.5);
    }

    @Test
    public void album() throws Exception {
        tagger(dir, "normalize", "--album", "89", "quiet.mp3", "loud.mp3");
        // In album mode both files get one shared adjustment.
        assertEquals(gain("quiet.mp3"), gain("loud.mp3"), 0.001);
    }

    @Test
    public void auto() throws Exception {
        copy(dir, "quiet.mp3", "other.mp3");
        // Only quiet and loud are marked gapless with album A; other.mp3, copied before this edit,
        // lacks both fields. --auto then gives the pair one album gain, while other.mp3 gets its
        // own track gain, over 1 dB above loud's.
        tagger(dir, "edit", "--set", "gapless=true", "--set", "album=A", "quiet.mp3", "loud.mp3");
        tagger(dir, "normalize", "--auto", "89", "quiet.mp3", "loud.mp3", "other.mp3");
        assertEquals(gain("quiet.mp3"), gain("loud.mp3"), 0.001);
        assertTrue(gain("other.mp3") > gain("loud.mp3") + 1);
    }

    @Test
    public void tagKinds() throws Exception {
        tagger(dir, "normalize", "--tag", "replaygain,rva", "--track", "89", "quiet.mp3");
        String tag = content("quiet.mp3");
        // Choosing replaygain and rva writes RGAD and RVAD frames, and no iTunNORM.
        assertTrue(tag.contains("RGAD") && tag.contains("RVAD") && !tag.contains("iTunNORM"));
        String out = tagger(dir, "normalize", "--tag", "none", "--track", "89", "loud.mp3");
        assertTrue(out, out.contains("No Gain tag specified"));
        assertFalse(content("loud.mp3").contains("iTunNORM"));
    }

    @Test
    public void dryrun() throws Exception {
        String before = content("quiet.mp3");
        tagger(dir, "normalize", "--dryrun", "--track", "89", "quiet.mp3");
        assertEquals(before, content("quiet.mp3"));
    }

    @Test
    public void database() throws Exception {
        // With --debug, each new analysis prints "analysed". The second run finds the result in
        // gains.db and skips the analysis until --remove deletes the entry.
        String out = tagger(dir, "normalize", "--debug", "--db", "gains.db", "--track", "89", "quiet.mp3");
        assertTrue(out, out.contains("analysed"));
        assertTrue(new File(dir, "gains.db").exists());
        out = tagger(dir, "normalize", "--debug", "--db", "gains.db", "--track", "89", "quiet.mp3");
        assertFalse(out, out.contains("analysed"));
        tagger(dir, "normalize", "--db", "gains.db", "--remove", "quiet.mp3");
        out = tagger(dir, "normalize", "--debug", "--db", "gains.db", "--track", "89", "quiet.mp3");
        assertTrue(out, out.contains("analysed"));
    }

    @Test
    public void notMP3() throws Exception {
        Files.write(new File(dir, "song.wav").toPath(), "RIFF".getBytes());
        String out = tagger(dir, "normalize", "--track", "89", "song.wav", "quiet.mp3");
        // The unreadable WAV is skipped and processing continues. Calling gain then throws if
        // quiet.mp3 received no Gain.
        assertTrue(out, out.contains("# Analysis failed on \"song.wav\" - skipping"));
        gain("quiet.mp3");
    }
}

/*
 * Runs the tagging tool's Main in a child JVM inside a temporary folder and checks both what it
 * prints and the files it leaves behind. setUp puts tagged.mp3, vbr.mp3 and a text file under a/,
 * and copy and tagger are shared with NormalizeTest. Tests cover listing fields, editing with and
 * without --dryrun, script-driven edits and renames, the global options, and reading the embedded
 * picture at the offset that list reports.
 */
package org.alreto.tagger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File dir;

    /** Copies a test MP3 into the folder. */
    static File copy(File dir, String name, String as) throws Exception {
        File file = new File(dir, as);
        // Parent directories are created so targets such as a/tagged.mp3 work. Files.copy fails if
        // the target already exists.
        file.getParentFile().mkdirs();
        try (InputStream in = TaggerTest.class.getResourceAsStream("/mp3/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Runs the tagging tool in the folder and returns what it printed. */
    static String tagger(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Main.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Running inside the folder makes relative arguments resolve there and keeps printed paths
        // relative. Merging stderr puts warnings and exceptions into the returned text.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Before
    public void setUp() throws Exception {
        dir = folder.getRoot();
        copy(dir, "tagged.mp3", "a/tagged.mp3");
        copy(dir, "vbr.mp3", "a/vbr.mp3");
        Files.write(new File(dir, "a/readme.txt").toPath(), "text".getBytes());
    }

    @Test
    public void list() throws Exception {
        // list takes both files and directories: a yields vbr.mp3 and a warning for readme.txt.
        // Each field prints indented by two spaces as name(id): value.
        String out = tagger(dir, "list", "a/tagged.mp3", "a");
        assertTrue(out, out.startsWith("a/tagged.mp3\n"));
        for (String line : new String[] { "Title(0): Sine Song", "Artist(1): Test Artist", "Album(2): Test Album",
                "Track(5): 3", "NumTracks(6): 12", "Year(10): 1999", "Genre(4): Rock", "BitRate(33): 64", "Mono(35): true" }) {
            assertTrue(out, out.contains("  " + line + "\n"));
        }
        assertTrue(out, out.contains("a/vbr.mp3\n"));
        assertTrue(out, out.contains("WARNING: No reader for \"a/readme.txt\""));
    }

    @Test
    public void edit() throws Exception {
        File file = new File(dir, "a/tagged.mp3");
        byte[] before = Files.readAllBytes(file.toPath());
        // --dryrun prints the same Updated line but leaves the file's bytes unchanged.
        assertEquals("# Updated \"a/tagged.mp3\"\n", tagger(dir, "edit", "--dryrun", "--set", "title=New", "a/tagged.mp3"));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        // An unknown field name raises IllegalArgumentException and writes nothing.
        assertTrue(tagger(dir, "edit", "--set", "nofield=1", "a/tagged.mp3").contains("IllegalArgumentException: Unknown field \"nofield\""));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        // An empty value after = removes the field, so Genre no longer appears in the listing.
        assertEquals("# Updated \"a/tagged.mp3\"\n", tagger(dir, "edit", "--set", "title=New", "--set", "year=2001", "--set", "genre=", "a/tagged.mp3"));
        String out = tagger(dir, "list", "a/tagged.mp3");
        assertTrue(out, out.contains("Title(0): New\n") && out.contains("Year(10): 2001\n") && out.contains("Artist(1): Test Artist\n"));
        assertFalse(out, out.contains("Genre"));
    }

    @Test
    public void script() throws Exception {
        File script = new File(dir, "s.js");
        // before and after receive the --function value and print through __out. action receives a
        // track object whose properties are fields, and assigning track.file asks for a rename.
        Files.write(script.toPath(), ("function before(f) { __out.println('before ' + f); }\n"
            + "function action(f, track) { track.title = 'T' + track.track; track.artist = track.artist;"
            + " if (track.track == 3) track.file = 'b/' + track.title + '.mp3'; }\n"
            + "function after(f) { __out.println('after ' + f); }\n").getBytes());
        // With --norename the rename is only printed as an mv command. The second run, without it,
        // moves tagged.mp3 to b/T3.mp3, and vbr.mp3 ends up titled T0.
        String out = tagger(dir, "script", "--scriptfile", "s.js", "--function", "x", "--norename", "a/tagged.mp3");
        assertEquals("before x\n# Updated \"a/tagged.mp3\"\nmv \"a/tagged.mp3\" \"b/T3.mp3\"\nafter x\n", out);
        out = tagger(dir, "script", "--scriptfile", "s.js", "--function", "y", "a");
        assertEquals("before y\n# Renamed \"a/tagged.mp3\" to \"b/T3.mp3\"\n# Updated \"a/vbr.mp3\"\nafter y\n", out);
        assertTrue(tagger(dir, "list", "b/T3.mp3").contains("Title(0): T3\n"));
        assertTrue(tagger(dir, "list", "a/vbr.mp3").contains("Title(0): T0\n"));
    }

    @Test
    public void globalOptions() throws Exception {
        File list = new File(dir, "files.txt");
        Files.write(list.toPath(), "tagged.mp3\nvbr.mp3\n".getBytes());
        // --root is the base for the names in the file list, and --output sends the listing to
        // out.txt, so nothing reaches the console.
        String out = tagger(dir, "list", "--root", "a", "--output", "out.txt", "--filelist", list.getPath());
        assertEquals("", out);
        out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
        assertTrue(out, out.startsWith("tagged.mp3\n") && out.contains("\nvbr.mp3\n"));

        // The title set here is the one the file already has; with --debug the tool then reports
        // Processed rather than Updated.
        assertEquals("# Processed \"a/tagged.mp3\"\n", tagger(dir, "edit", "--debug", "--set", "title=Sine Song", "a/tagged.mp3"));

        Files.write(new File(dir, "bad.js").toPath(), "function action(f, track) { throw 'bad ' + track.file; }".getBytes());
        // Without --fatal, a failing action is reported with the file's canonical path and the run
        // goes on to vbr.mp3. With --fatal, the first error's message is printed and the run stops
        // there.
        out = tagger(dir, "script", "--scriptfile", "bad.js", "a/tagged.mp3", "a/vbr.mp3");
        assertTrue(out, out.contains("# Failed on \"" + new File(dir, "a/tagged.mp3").getCanonicalPath() + "\"") && out.contains("bad a/vbr.mp3"));
        out = tagger(dir, "script", "--fatal", "--scriptfile", "bad.js", "a/tagged.mp3", "a/vbr.mp3");
        assertTrue(out, out.contains("bad a/tagged.mp3") && !out.contains("bad a/vbr.mp3") && !out.contains("# Failed"));
    }

    @Test
    public void embeddedPicture() throws Exception {
        String out = tagger(dir, "list", "a/tagged.mp3");
        // ImageOffset and ImageLength give the picture's byte position and size inside the MP3; it
        // is read directly from the file.
        int offset = Integer.parseInt(out.replaceAll("(?s).*ImageOffset\\(50\\): (\\d+).*", "$1"));
        int length = Integer.parseInt(out.replaceAll("(?s).*ImageLength\\(51\\): (\\d+).*", "$1"));
        byte[] image = new byte[length];
        try (RandomAccessFile in = new RandomAccessFile(new File(dir, "a/tagged.mp3"), "r")) {
            in.seek(offset);
            in.readFully(image);
        }
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
        // ImageFixer.scale is given the raw image bytes and a size of 20, and the result must
        // decode as a 20 by 20 image.
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(ImageFixer.scale(image, 20)));
        assertEquals(20, scaled.getWidth());
        assertEquals(20, scaled.getHeight());
    }
}

/*
 * Tests the player service inside a running server. start copies three one-second MP3s into a
 * music folder and writes a configuration with a database, a scanner, a spare dummy speaker, a
 * speaker section supplied by the test, and a player bound to that speaker. It then waits until
 * the scan has put all three tracks in the database. waitUntil polls a condition and fails if it
 * never holds; waitForIndex uses it to wait for the player's current index. tearDown quits the
 * server after each test. Several checks depend on real playback timing.
 */
package org.alreto.player.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;

import org.alreto.core.Session;
import org.alreto.db.Database;
import org.alreto.db.Track;
import org.alreto.main.AlreTo;
import org.alreto.player.Player;
import org.alreto.speaker.Speaker;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AlreTo alreto;
    File conf;
    Database db;
    PlayerImpl player;

    /** Starts a library of three one-second tracks and a player with the given speaker section. */
    void start(String speaker) throws Exception {
        // TemporaryFolder.newFolder fails if the folder exists, so start can only be called once
        // per test.
        File root = folder.newFolder("music");
        for (String name : new String[] { "quiet.mp3", "loud.mp3", "tagged.mp3" }) {
            try (InputStream in = PlayerTest.class.getResourceAsStream("/mp3/" + name)) {
                Files.copy(in, new File(root, name).toPath());
            }
        }
        conf = folder.newFile("a.conf");
        // speakers = speaker attaches only the [speaker] section to the player. [spare] is
        // therefore available but not attached, which controls relies on when it expects two
        // available speakers and one attached.
        Files.write(conf.toPath(), ("root = " + root + "\n[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = " + folder.newFolder("lib") + "\n"
            + "[scanner]\nclass = org.alreto.scanner.Scanner\n"
            + "[spare]\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Spare\n"
            + "[speaker]\n" + speaker + "\n"
            + "[player]\nclass = org.alreto.player.spi.PlayerImpl\nspeakers = speaker\n").getBytes());
        alreto = new AlreTo();
        alreto.loadConfiguration(conf);
        db = alreto.contexts.get(0).getService(Database.class);
        player = (PlayerImpl)alreto.contexts.get(0).getService(Player.class);
        // The scanner fills the database after startup; waiting for three tracks keeps the tests
        // from seeing a partial library.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return db.getTracks("+album", null).size() == 3;
            }
        });
    }

    @After
    public void tearDown() {
        // alreto stays null if start failed before creating it.
        if (alreto != null) alreto.quit();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries, 50 ms apart (about 5 s), then one last call whose result is asserted,
        // so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    void waitForIndex(final int index) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return player.getCurrentTrackIndex() == index;
            }
        });
    }

    @Test
    public void playsThroughTheList() throws Exception {
        start("class = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Dummy");
        int revision = player.getRevision();
        // Adding to an empty playlist starts playback at index 0 and raises the revision counter.
        player.getPlaylist().addAll(db.getPlaylist("*"));
        assertEquals(0, player.getCurrentTrackIndex());
        assertTrue(player.getRevision() > revision);
        Thread.sleep(300);
        // Positions are in milliseconds: after 300 ms of playing, more than 100 ms must have
        // passed. With one-second tracks, index 1 follows soon after.
        assertTrue(player.getTrackPosition() > 100);
        waitForIndex(1);
        // mergeAll skips tracks already in the list, so merging the same three tracks leaves the
        // size at 3.
        player.getPlaylist().mergeAll(db.getPlaylist("*"));
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void controls() throws Exception {
        start("class = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Dummy");
        List<Track> tracks = db.getPlaylist("*").getTracks();
        player.getPlaylist().add(tracks.get(0));
        player.getPlaylist().add(tracks.get(1));
        // Inserting at position 1 gives the order tracks 0, 2, 1, so playNext from index 0 lands
        // on tracks.get(2).
        player.getPlaylist().add(tracks.get(2), 1);
        player.playNext();
        assertSame(tracks.get(2), player.getCurrentTrack());
        player.playPrevious();
        assertEquals(0, player.getCurrentTrackIndex());
        player.setCurrentTrackIndex(2);
        assertSame(tracks.get(1), player.getCurrentTrack());
        player.seek(200);
        assertTrue(player.getTrackPosition() >= 200);
        // A track lasts about 1000 ms, so seeking to 200 leaves roughly 800 ms, below the asserted
        // 900.
        assertTrue(player.getRemaining() <= 900);
        player.setPaused(true);
        Thread.sleep(100);
        // The position is sampled 100 ms after pausing and must not change during the next 300 ms.
        int paused = player.getTrackPosition();
        Thread.sleep(300);
        assertEquals(paused, player.getTrackPosition());
        player.setPaused(false);
        Thread.sleep(200);
        assertTrue(player.getTrackPosition() > paused);
        player.setShuffle(true);
        assertTrue(player.getShuffle());
        player.setRepeat(2);
        assertEquals(2, player.getRepeat());
        player.setVolume(150);
        // Volume is clamped: 150 reads back as 100.
        assertEquals(100, player.getVolume());
        Speaker dummy = player.getSpeakers().iterator().next();
        assertEquals("Dummy", dummy.getDisplayName());
        assertEquals(2, player.getAvailableSpeakers().size());
        // Detaching from the speaker's side also removes it from the player's speaker set.
        dummy.setPlayer(null);
        assertTrue(player.getSpeakers().isEmpty());
    }

    @Test
    public void javasoundSpeaker() throws Exception {
        start("class = org.alreto.speaker.spi.javasound.SpeakerImpl\ndisplay = Card");
        assertEquals(1, player.getSpeakers().size());
        player.getPlaylist().add(db.getPlaylist("*").getTracks().get(0));
        // Waits until the first mixer reported by AudioSystem has exactly one source line, the one
        // the speaker opened for playback.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AudioSystem.getMixer(AudioSystem.getMixerInfo()[0]).getSourceLines().length == 1;
            }
        });
        FloatControl gain = (FloatControl)AudioSystem.getMixer(AudioSystem.getMixerInfo()[0]).getSourceLines()[0].getControl(FloatControl.Type.MASTER_GAIN);
        player.setVolume(50);
        // Volume 50 sets the line's master gain to 20·log10(0.5) ≈ -6.02 dB, so the volume acts as
        // a linear amplitude percentage.
        assertEquals(-6.02, gain.getValue(), 0.05);
        // a new mixer takes over the open line
        Speaker card = player.getSpeakers().iterator().next();
        ((org.alreto.speaker.spi.javasound.SpeakerImpl)card).setMixer("Stub Mixer");
        // After the mixer switch the speaker is still open, and the first mixer still holds one
        // line.
        assertTrue(card.isOpen());
        assertEquals(1, AudioSystem.getMixer(AudioSystem.getMixerInfo()[0]).getSourceLines().length);
        player.getSpeakers().iterator().next().setVolumeAdjustment(10);
        String text = new String(Files.readAllBytes(conf.toPath()));
        // The mixer choice and the volume adjustment are both written back into the speaker's
        // section of the configuration file.
        assertTrue(text, text.contains("\nmixer = Stub Mixer\n") && text.contains("\nvolumeadjust = 10\n"));
    }

    @Test
    public void rules() throws Exception {
        start("class = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Dummy");
        // Paused so playback cannot move the current track while positions are checked.
        player.setPaused(true);
        List<Track> tracks = db.getPlaylist("*").getTracks();
        PlayerPlaylist list = (PlayerPlaylist)player.getPlaylist();
        list.addAll(db.getPlaylist("*"));
        TrackSession last = list.getTrackSession(2);
        // From the last track, one step ahead: repeat 0 gives null, repeat 1 stays on the same
        // track, and repeat 2 wraps to the first track whichever boolean is passed.
        assertNull(list.getNextTrackSession(last, 1, true, 0));
        assertSame(last, list.getNextTrackSession(last, 1, true, 1));
        assertSame(list.getTrackSession(0), list.getNextTrackSession(last, 1, true, 2));
        assertSame(list.getTrackSession(0), list.getNextTrackSession(last, 1, false, 2));

        player.setShuffle(true);
        // With shuffle on, setCurrentTrackIndex and getCurrentTrackIndex still refer to playlist
        // positions.
        for (int i = 0; i < 3; i++) {
            player.setCurrentTrackIndex(i);
            assertSame(tracks.get(i), player.getCurrentTrack());
            assertEquals(i, player.getCurrentTrackIndex());
        }
        player.setShuffle(false);
        player.setCurrentTrackIndex(1);
        // Removing the current track at index 1 makes the track that followed it current. Removing
        // that one too leaves none, so the current track becomes null and the index -1.
        list.remove(1);
        assertSame(tracks.get(2), player.getCurrentTrack());
        list.remove(1);
        assertNull(player.getCurrentTrack());
        assertEquals(-1, player.getCurrentTrackIndex());
        // Resets the current session to null so it does not carry into later tests.
        Session.setCurrentSession(null);
    }
}

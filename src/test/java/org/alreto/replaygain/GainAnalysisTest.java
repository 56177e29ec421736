/*
 * Checks replay-gain analysis on the bundled MP3s. analyse decodes a file through its TrackReader
 * into a GainAnalysis, and track turns one analysis into the adjustment needed to reach 89 dB. The
 * tests compare files, a two-file album and a change of the target level.
 */
package org.alreto.replaygain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.alreto.ff.TrackReader;
import org.junit.Test;

public class GainAnalysisTest {

    private static GainAnalysis analyse(String name) throws Exception {
        File file = new File(GainAnalysisTest.class.getResource("/mp3/" + name).toURI());
        return new GainAnalysis(TrackReader.getTrackReader(file).getAudioInputStream(file));
    }

    private static float track(GainAnalysis analysis) {
        return GainAnalysis.getAdjustment(Collections.singletonList(analysis), 89);
    }

    @Test
    public void doubleAmplitudeIsSixDecibels() throws Exception {
        // The test expects loud.mp3 to need 6.02 dB less than quiet.mp3, within 0.3.
        assertEquals(track(analyse("quiet.mp3")) - 6.02, track(analyse("loud.mp3")), 0.3);
    }

    @Test
    public void silence() throws Exception {
        float adjustment = track(analyse("silence.mp3"));
        // Analysing all-silent audio must still give a finite adjustment.
        assertTrue(!Float.isNaN(adjustment) && !Float.isInfinite(adjustment));
    }

    @Test
    public void albumLiesBetweenTracks() throws Exception {
        GainAnalysis quiet = analyse("quiet.mp3"), noise = analyse("vbr.mp3");
        float album = GainAnalysis.getAdjustment(Arrays.asList(quiet, noise), 89);
        assertTrue(album < track(quiet) && album > track(noise));
        // Raising the target from 89 to 90 raises the adjustment by exactly 1 dB.
        assertEquals(track(quiet) + 1, GainAnalysis.getAdjustment(Collections.singletonList(quiet), 90), 0.001);
    }
}

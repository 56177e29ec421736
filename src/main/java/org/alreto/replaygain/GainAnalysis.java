package org.alreto.replaygain;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * The ReplayGain loudness analysis of one track. The decoded samples pass an equal-loudness
 * filter made for the track's sample rate: a second-order high-pass at 150 Hz for the low end and
 * a high shelf of +4 dB above 1.7 kHz for the ear's sensitivity there. The mean square of each
 * 50 ms block goes into a histogram of 0.01 dB steps, and the 95th percentile of that histogram
 * is the loudness.
 */
public class GainAnalysis implements Serializable {

    /**
     * Normalizer stores analyses by Java serialization; changing this id makes existing database
     * files unreadable.
     */
    private static final long serialVersionUID = 1L;

    private static final int STEPS_PER_DB = 100;
    private static final int MAX_DB = 120;
    /**
     * The loudness, in dB of 16-bit sample scale, that plays at the ReplayGain reference of 89 dB.
     */
    private static final double PINK_REF = 64.82;
    private static final double REFERENCE = 89;

    /**
     * One bin per 0.01 dB from 0 to 120 dB. Full-scale 16-bit audio has a mean square near 32768²,
     * about 90.3 dB, so it fits.
     */
    private final int[] histogram = new int[STEPS_PER_DB * MAX_DB];

    /**
     * Analyse 16-bit signed PCM to its end.
     */
    public GainAnalysis(AudioInputStream in) throws IOException {
        AudioFormat format = in.getFormat();
        int channels = format.getChannels();
        boolean bigendian = format.isBigEndian();
        double rate = format.getSampleRate();
        double[][] filters = new double[channels * 2][];
        for (int c = 0; c < channels; c++) {
            filters[2 * c] = highpass(rate);
            filters[2 * c + 1] = highshelf(rate);
        }
        // Frames per 50 ms block: 44100 Hz gives 2205.
        int blocksize = (int)Math.ceil(rate * 0.05);
        byte[] buf = new byte[channels * 2 * 4096];
        double sum = 0;
        int count = 0;
        int len;
        int have = 0;
        // A partial frame left by one read is moved to the start of the buffer and completed by
        // the next read.
        while ((len = in.read(buf, have, buf.length - have)) >= 0) {
            len += have;
            int frames = len / (channels * 2);
            for (int i = 0; i < frames; i++) {
                for (int c = 0; c < channels; c++) {
                    int ix = (i * channels + c) * 2;
                    double x = bigendian ? (short)((buf[ix] << 8) | (buf[ix + 1] & 0xff)) : (short)((buf[ix + 1] << 8) | (buf[ix] & 0xff));
                    // Each channel has its own two filter arrays, which carry that channel's state
                    // from sample to sample.
                    x = filter(filters[2 * c + 1], filter(filters[2 * c], x));
                    sum += x * x;
                }
                // A block counts frames, not samples, and its mean square averages over every
                // channel. A last block shorter than blocksize is never added.
                if (++count == blocksize) {
                    add(sum / (blocksize * channels));
                    sum = 0;
                    count = 0;
                }
            }
            have = len - frames * channels * 2;
            System.arraycopy(buf, frames * channels * 2, buf, 0, have);
        }
    }

    /**
     * A biquad: b0, b1, b2, a1, a2, then its state x1, x2, y1, y2.
     */
    private static double filter(double[] f, double x) {
        double y = f[0] * x + f[1] * f[5] + f[2] * f[6] - f[3] * f[7] - f[4] * f[8];
        f[6] = f[5];
        f[5] = x;
        f[8] = f[7];
        f[7] = y;
        return y;
    }

    private static double[] highpass(double rate) {
        double k = Math.tan(Math.PI * 150 / rate);
        double q = Math.sqrt(0.5);
        double a0 = 1 + k / q + k * k;
        return new double[] { 1 / a0, -2 / a0, 1 / a0, 2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0, 0, 0, 0, 0 };
    }

    private static double[] highshelf(double rate) {
        double k = Math.tan(Math.PI * 1681.974450955533 / rate);
        double q = 0.7071752369554196;
        double vh = Math.pow(10, 3.999843853973347 / 20);
        double vb = Math.pow(vh, 0.4996667741545416);
        double a0 = 1 + k / q + k * k;
        return new double[] { (vh + vb * k / q + k * k) / a0, 2 * (k * k - vh) / a0, (vh - vb * k / q + k * k) / a0,
            2 * (k * k - 1) / a0, (1 - k / q + k * k) / a0, 0, 0, 0, 0 };
    }

    private void add(double meansquare) {
        // 1e-37 keeps log10 finite for silence. A mean square of 1e6 is 60 dB, which is bin 6000.
        // Anything under 1 goes to bin 0.
        int ix = (int)(STEPS_PER_DB * 10 * Math.log10(meansquare + 1e-37));
        histogram[Math.max(0, Math.min(histogram.length - 1, ix))]++;
    }

    /**
     * Get the adjustment in dB that brings a group of tracks, measured as one, to the target
     * level in dB.
     */
    public static float getAdjustment(List<GainAnalysis> analyses, float target) {
        int[] sum = new int[STEPS_PER_DB * MAX_DB];
        long total = 0;
        for (GainAnalysis analysis : analyses) {
            for (int i = 0; i < sum.length; i++) {
                sum[i] += analysis.histogram[i];
                total += analysis.histogram[i];
            }
        }
        // The walk down from the top bin stops where the loudest 5% of blocks is used up. With
        // 1000 blocks it passes the top 50.
        long upper = (long)Math.ceil(total * 0.05);
        int i = sum.length;
        while (i-- > 0 && (upper -= sum[i]) > 0) {
        }
        double loudness = Math.max(i, 0) / (double)STEPS_PER_DB;
        // With a loudness of 70 dB and a target of 89, this is 64.82 − 70 = −5.18 dB.
        return (float)(PINK_REF - loudness + target - REFERENCE);
    }
}

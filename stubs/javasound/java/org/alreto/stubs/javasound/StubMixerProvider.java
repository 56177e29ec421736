package org.alreto.stubs.javasound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound device, for machines without one: a Java Sound mixer provider whose one
 * mixer plays nothing, but takes PCM at the real-time rate of its format. It is registered through
 * META-INF/services, so putting this folder's classes on the class path is all it needs.
 */
public class StubMixerProvider extends MixerProvider {

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { StubMixer.INSTANCE.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(StubMixer.INSTANCE.getMixerInfo())) {
            throw new IllegalArgumentException("Not supported: " + info);
        }
        return StubMixer.INSTANCE;
    }
}

/*
 * A SourceDataLine that plays nothing; unlike a real line, write() starts a stopped line itself,
 * and open() with no format throws instead of using a default.
 */
package org.alreto.stubs.javasound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * A line of the stand-in sound device. write() returns as the data would have played: at the
 * byte rate of the line's format, from the moment the line started. Its MASTER_GAIN control
 * holds the gain that was set.
 */
class StubLine implements SourceDataLine {

    private final StubMixer mixer;
    private final Line.Info info;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {
    };
    private AudioFormat format;
    private int buffersize;
    private boolean running;
    private long starttime;
    private long written;
    private long frames;

    StubLine(StubMixer mixer, Line.Info info) {
        this.mixer = mixer;
        this.info = info;
    }

    public synchronized void open(AudioFormat format, int buffersize) {
        this.format = format;
        this.buffersize = buffersize > 0 ? buffersize : (int)(format.getFrameRate() * format.getFrameSize() / 2);
        if (!mixer.open.contains(this)) {
            mixer.open.add(this);
        }
    }

    public void open(AudioFormat format) {
        open(format, 0);
    }

    public void open() {
        throw new IllegalArgumentException("No format");
    }

    public synchronized void close() {
        running = false;
        format = null;
        mixer.open.remove(this);
    }

    public synchronized boolean isOpen() {
        return format != null;
    }

    public int write(byte[] b, int off, int len) {
        long wait;
        synchronized (this) {
            if (format == null) {
                throw new IllegalArgumentException("Not open");
            }
            if (!running) {
                start();
            }
            written += len;
            frames += len / format.getFrameSize();
            wait = starttime + (long)(written * 1000 / (format.getFrameRate() * format.getFrameSize())) - System.currentTimeMillis();
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return len;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            starttime = System.currentTimeMillis();
            written = 0;
        }
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isActive() {
        return running;
    }

    /**
     * Returns at once; a real line's drain() blocks until its buffer empties.
     */
    public void drain() {
    }

    public synchronized void flush() {
        written = 0;
        starttime = System.currentTimeMillis();
    }

    public synchronized AudioFormat getFormat() {
        return format;
    }

    public synchronized int getBufferSize() {
        return buffersize;
    }

    /**
     * Always the full buffer size; a real line reports its free space.
     */
    public int available() {
        return getBufferSize();
    }

    public synchronized int getFramePosition() {
        return (int)frames;
    }

    public synchronized long getLongFramePosition() {
        return frames;
    }

    public synchronized long getMicrosecondPosition() {
        return format == null ? 0 : (long)(frames * 1000000 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return new Control[] { gain };
    }

    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.MASTER_GAIN;
    }

    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) {
            throw new IllegalArgumentException("Not supported: " + control);
        }
        return gain;
    }

    /**
     * Listeners are dropped, so no line events arrive as from a real line.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}

/*
 * Plays audio through a Java Sound SourceDataLine taken from a chosen mixer. startService selects
 * the mixer named by the "mixer" property, or else the first mixer the system lists, and removes
 * the service when there is none. open gets and opens a line in the requested format, write starts
 * the line on first use after a flush or drain, and close releases the line. Most methods
 * synchronize on the instance so that the line, the started flag and the mixer change together.
 * Failures go through setError, and while an error is recorded write, flush and drain do nothing
 * until the next open clears it.
 */
package org.alreto.speaker.spi.javasound;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.alreto.core.ServiceContext;
import org.alreto.player.Player;
import org.alreto.speaker.Speaker;

public class SpeakerImpl implements Speaker {

    private ServiceContext       context;
    /**
     * Null while closed; isOpen and isAvailable test only this.
     */
    private SourceDataLine       line;
    /**
     * Passed to AudioSystem, where null selects the system default mixer.
     */
    private Mixer.Info           mixer;
    private Player               player;
    private volatile Exception   error;
    private int                  volumeadjust;
    /**
     * True once the line has been started and not since stopped by flush, drain or close.
     */
    private boolean              started;
    
    private synchronized void setError(Exception e) {
		error = e;
		if (error!=null) {
    		context.warn("Speaker Error", e);
    		context.fireEvent("speakerError", new Object[] { "exception", error });
		}
	}
    
    public Exception getError() {
    	return error;
    }
    
    public synchronized Player getPlayer() {
        return player;
    }

    public synchronized void setPlayer(Player player) {
    	if (this.player!=null) {
    		this.player.removeSpeaker(this);
    	}
        this.player = player;
        if (player!=null) {
        	player.addSpeaker(this);
        }
    }

    public String getDisplayName() {
        return context.getProperty("display");
    }

    public int getUniqueId() {
    	try {
        	return Integer.parseInt(context.getProperty("uid"));
        } catch (Exception e) {
    		return getDisplayName().hashCode() & Integer.MAX_VALUE;
        }
    }

    public synchronized boolean isAvailable() {
        return line!=null;
    }

    public synchronized boolean hasGain() {
        return line!=null && line.isControlSupported(FloatControl.Type.MASTER_GAIN);
    }

    public synchronized void setMixer(Mixer.Info mixer) {
        try {
            // Throws if the mixer has no line for this format. An open line is closed, and opened
            // again in its format on the new mixer.
            AudioSystem.getSourceDataLine(new AudioFormat(44100, 16, 2, true, false), mixer);
            // The format must be read before close, which sets line to null.
            AudioFormat format = line!=null && line.isOpen() ? line.getFormat() : null;
            close();
            this.mixer = mixer;
			// Saved so the next startService selects the same mixer by name.
			context.putProperty("mixer", mixer.getName());
            if (format!=null) {
                open(format.getSampleRate(), format.getSampleSizeInBits(), format.getChannels(),
                    format.getEncoding()==AudioFormat.Encoding.PCM_SIGNED, format.isBigEndian());
            }
        } catch (Exception e) {
        	setError(e);
        }
    }

    /**
     * Each mixer with a matching name is selected in turn, so the last match wins; with no match
     * the current mixer stays.
     */
    public void setMixer(String name) {
    	Mixer.Info[] mixers = AudioSystem.getMixerInfo();
    	
    	for (int i=0;i<mixers.length;i++) {
    		if (mixers[i].getName().equals(name)) {
    			setMixer(mixers[i]);
    		}
    	}
    }

    public synchronized Mixer.Info getMixer() {
        // Reports no mixer while no line is open, even if one has been chosen.
        return line!=null ? mixer : null;
    }

    public int getDelay() {
        return 0;
    }

    public int getBufferSize() {
        return 1408;
    }

    public synchronized void  write(byte[] buf, int off, int len) {
        // While an error is recorded, writes are dropped without notice.
        if (error==null) {
            try {
                if (line==null) {
                    throw new IllegalStateException("Not connected");
                }
                
                // The first write after a flush or drain restarts the line and fires
                // "speakerStarted".
                if (!started) {
                    line.start();
                    started=true;
                	context.fireEvent("speakerStarted", null);
                }

				line.write(buf, off, len);
            } catch (Exception e) {
            	setError(e);
            }
        }
    }

    public synchronized void flush() {
        if (error==null) {
        	started=false;
            try {
                if (line==null) {
                    throw new IOException("Not connected");
                }
                // The line is stopped before its queued data is discarded; the next write starts
                // it again.
                line.stop();
                line.flush();
            	context.fireEvent("speakerStopped", null);
            } catch (Exception e) {
            	setError(e);
            }
        }
    }
    
    public synchronized void drain() {
        if (error==null) {
        	started=false;
            try {
                if (line==null) {
                    throw new IOException("Not connected");
                }
                // Blocks until the queued data has played.
                line.drain();
            	context.fireEvent("speakerStopped", null);
            } catch (Exception e) {
            	setError(e);
            }
        }
    }
	
    public boolean isOpen() {
        return line!=null;
    }

    public synchronized void close() {
    	started=false;
        if (line!=null) {
            try {
            	line.stop();
                line.close();
                line = null;
            } catch (Exception ignored) {
            }
        }
    }
    
    public synchronized void open(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        AudioFormat format = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);

        // Only a format change closes the line; the same format reuses it.
        if (line!=null && line.isOpen() &&  !format.equals(line.getFormat())) {
            close();
        }

        try {
            if (line==null) {
                line = AudioSystem.getSourceDataLine(format, mixer);
                if (line==null) {
                    throw new IllegalStateException("Can't get Line for " + format + " from " + mixer);
                }
            }

            // Cleared before opening so a device that has recovered can be written again; a new
            // failure sets it again below.
            error = null;
            line.open(format);
			line.start();
			
			started=true;
			
        	context.fireEvent("speakerOpened", null);
        } catch (Exception e) {
        	setError(e);
        }
    }

    public synchronized void setVolumeAdjustment(int volumeadjust) {
    	this.volumeadjust = volumeadjust;
		context.putProperty("volumeadjust", Integer.toString(volumeadjust));
    }

    public synchronized int getVolumeAdjustment() {
    	return volumeadjust;
    }
    
    public synchronized void setGain(float gain) {
        if (hasGain()) {
            // Only NaN is unequal to itself, so NaN gain becomes -100 dB.
            if (gain!=gain) {
                gain = -100;
            }

            try {
                if (line==null) {
                    throw new IOException("Not connected");
                }
                FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                // A value outside the control's range throws IllegalArgumentException, which is
                // recorded as an error.
                control.setValue(gain);
            } catch (Exception e) {
            	setError(e);
            }
        }
    }
    
    public void startService(ServiceContext context) {
    	this.context = context;
    	
    	if (getDisplayName()==null) {
            throw new IllegalStateException("No \"display\" property");
    	}
    	
    	// If no mixer has that name, mixer stays null and the first system mixer is used below.
    	if (context.getProperty("mixer")!=null) {
    		setMixer(context.getProperty("mixer"));					//$NON-NLS-1$
    	}

    	try {
    		volumeadjust = Integer.parseInt(context.getProperty("volumeadjust"));
    	} catch (Exception ignored) {
    	}

    	if (mixer==null) {
        	Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        	
            if (mixers!=null && mixers.length>0) {
                setMixer(mixers[0]);
            } else {
                // With no mixers at all, the service reports the error, stops and removes itself.
                context.error("No JavaSound mixers", null);
				context.stop();
				context.removeService();
            }
    	}
    }

    public void stopService(ServiceContext context) {
    }
    
    public ServiceContext getContext() {
        return context;
    }

	public Map<String, Object> reportState() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", getDisplayName());
		map.put("volumeadjust", getVolumeAdjustment());
		// Reports false while no line is open, since hasGain needs a line.
		map.put("hasgain", hasGain());
		return map;
	}
}

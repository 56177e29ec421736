/*
 * Simulates a speaker with no audio device. write discards the data but sleeps until the
 * wall-clock time that the bytes written so far would take to play at the opened format's byte
 * rate, so a player feeding it is paced like real output. open records that rate and the start
 * time, close clears them, and a zero opentime marks the speaker as closed for isOpen and write.
 * Gain is accepted and ignored, and the volume adjustment is kept in the service's properties.
 */
package org.alreto.speaker.spi.dummy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.alreto.core.ServiceContext;
import org.alreto.player.Player;
import org.alreto.speaker.Speaker;

public class SpeakerImpl implements Speaker {

    private ServiceContext    context;
    private Player            player;
    /**
     * Volatile so getError on another thread sees the latest value.
     */
    private volatile Exception error;    
    private int                volumeadjust;
    private int                bytespersecond;
    /**
     * Wall-clock millis at open; 0 means closed.
     */
    private long               opentime;
    /**
     * Bytes written since open, used to compute when playback of them would end.
     */
    private long               numbytes;

	/**
	 * A null argument just clears the error; a non-null one is also logged and fired as
	 * "speakerError".
	 */
	private void setError(Exception e) {
		error = e;

		if (error!=null) {
    		context.warn("Speaker Error", e);
        	context.fireEvent("speakerError", new Object[] { "exception", error });
		}
    }
    
    public Exception getError() {
    	return error;
    }
    
    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
    	// Detaches from the old player first so only the new player lists this speaker.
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
    		// Used when "uid" is missing or not a number; the mask clears the sign bit so the id
    		// is never negative.
    		return getDisplayName().hashCode() & Integer.MAX_VALUE;
        }
    }

    public boolean hasGain() {
        return true;
    }
    
    public int getDelay() {
        return 0;
    }

    public int getBufferSize() {
        return 1408;
    }

    public void  write(byte[] buf, int off, int len) {
    	if (opentime==0) {
    		setError(new IllegalStateException("Write without open"));
    	} else {
	    	numbytes += len;
	    	
	    	// For example, 44100 Hz, 16 bits and 2 channels give 176400 bytes per second; after
	    	// 1408 bytes the target is opentime+7 ms, computed from the running total so rounding
	    	// does not accumulate.
	    	long targettime = opentime +  numbytes * 1000 / bytespersecond;
	    	long diff;
	    	
	    	// Loops because an interrupted or short sleep can wake before the target time.
	    	while ((diff = targettime - System.currentTimeMillis())>0) {
	    		try {
	    			Thread.sleep(diff);
		    	} catch (Exception ignore) {
		    	}
	    	}
    	}
    }

    public void flush() {
    	context.fireEvent("speakerStopped", null);
    }
    
    public void drain() {
    	context.fireEvent("speakerStopped", null);
    }
    
    public boolean isOpen() {
        return opentime !=0;
    }

    public void close() {
    	opentime       = 0;
    	bytespersecond = 0;
    }
    
    public void open(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
    	// The cast truncates any fractional byte rate.
    	bytespersecond = (int) (sampleSizeInBits * channels * sampleRate / 8);
    	opentime        = System.currentTimeMillis();
    	numbytes        = 0;
    }

    public void setVolumeAdjustment(int volumeadjust) {
    	this.volumeadjust = volumeadjust;
		context.putProperty("volumeadjust", Integer.toString(volumeadjust));
    }

    public int getVolumeAdjustment() {
    	return volumeadjust;
    }

    public void setGain(float gain) {
    }

    public void startService(ServiceContext context) {
    	this.context = context;
    	
    	if (getDisplayName()==null) {
            throw new IllegalStateException("No \"display\" property");
    	}
    	
    	try {
    		// A missing or non-numeric value leaves the adjustment at 0.
    		volumeadjust = Integer.parseInt(context.getProperty("volumeadjust"));
    	} catch (Exception ignored) {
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
		return map;
	}
}

package org.alreto.speaker;

import org.alreto.core.Service;
import org.alreto.player.Player;

/**
 *  A Speaker controls an audio output device.
 *<p>
 *  The device driver for a Speaker decodes and renders audio data it is handed and
 *  sends  it to the audio output device.  The Speaker also provides information
 *  about the device such as it's delay and buffer size.
 *</p>
 */
public interface Speaker extends Service {

    /**
     *  Get the approximate audio delay in  milliseconds present at the output of the audio device.
     */
    int getDelay();

    /**
     *  Get how long  the  audio  driver or sink prefers buffers to be in bytes.
     */
    int getBufferSize();

    /**
     *  Get the name of the speaker as a string that can be used for display purposes.
     */
    String  getDisplayName();
    
    /**
     * Returns a number identifying this speaker. The implementations shown use the "uid" property
     * and fall back to a non-negative hash of the display name, so two speakers with the same name
     * and no uid get the same id.
     */
    int getUniqueId();

    /**
     *  Determine whether this speaker supports gain.
     */
    boolean hasGain();
    
    /**
     *  Set the speaker output gain, in dB.
     */
    void setGain(float gain);

    /**
     *  Sets the player which provides audio data to this speaker.
     */
    void setPlayer(Player player);

    /**
     *  Gets the player from which this speaker gets audio data.
     */
    Player getPlayer();
    
    /**
     *  Returns the last error that occured or null is no error occured.
     */
    Exception getError();
    
    /**
     *	Get the current volume adjustment, in percentage of an attenuation in dB.
     */
    int getVolumeAdjustment();

    /**
     *	Set the current volume adjustment, in percentage of an attenuation in dB.
     */
    void setVolumeAdjustment(int volumeadjust);

    /**
     *  Open a device for audio playback with the specified audio formats. 
     *  If the previous format is different or if the  previous format was
     *  changed due to an error the device will be closed and re-opened.
     */
    void open(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian);

    /**
     *  Write audio data to the audio device.
     */
    void write(byte[] buf, int off, int len);

    /**
     *  Flush any data in the buffers of the audio device.
     */
    void flush();

    /**
     *  Play any data in the buffers of the audio device.
     */
    void drain();

    /**
     *  Close the speaker.
     */
    void close();

    /**
     *  Determine whether the speaker is open.
     */
    boolean isOpen();
}

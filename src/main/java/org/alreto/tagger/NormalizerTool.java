/*
 * Measures loudness and writes a gain adjustment into tracks. process queues each file with the
 * Normalizer and files it under a group key chosen by the mode: one group for album, one per file
 * for track, and per album and disc for gapless tracks in auto. close waits for all analysis,
 * saves the database, then computes one adjustment per group and writes it to each file whose
 * stored gain differs by more than a threshold. setMode and setTagType must be called before files
 * are processed.
 */
package org.alreto.tagger;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.ff.TrackReader;
import org.alreto.ff.TrackWriter;
import org.alreto.ff.spi.mp3.MP3Handler;
import org.alreto.replaygain.GainAnalysis;
import org.alreto.replaygain.Normalizer;

class NormalizerTool implements Action
{
    /**
     * Mode values; mode starts as NONE until setMode is called.
     */
    private final static int AUTO = 4;
    private final static int REMOVE = 3;
    private final static int ALBUM = 2;
    private final static int TRACK = 1;
    private final static int NONE = 0;
    
    /**
     * Gain changes of 0.15 dB or less are not written; e.g. stored -3.0 against new -3.1 differs
     * by 0.1 and is left alone.
     */
    private static final float THRESHOLD = 0.15f;
    
    private PrintStream out;
    private Normalizer normalizer;
    private float gain;
    private int mode;
    private int debug;
    private boolean dryrun;
    
    /**
     * Group key to files, kept in insertion order so groups are written in the order their first
     * file arrived; the album key is null.
     */
    private Map<Object, List<File>> filelist;
    
    NormalizerTool()
    {
        out = System.out;
        this.normalizer = new Normalizer();
        gain = 90.0f;
        filelist = new LinkedHashMap<Object, List<File>>();
    }
    
    public void setOutput(PrintStream out)
    {
        this.out = out;
        // The normalizer only gets an on/off flag; levels above 1 matter only for the extra
        // "already set" messages in close.
        normalizer.setDebug(out, (debug>0));
    }
    
    public void setDryRun(boolean on)
    {
        this.dryrun = on;
    }
    
    public void bumpDebug()
    {
        debug++;
        normalizer.setDebug(out, (debug>0));
    }
    
    void setMode(String mode, float gain)
    {
        this.gain = gain;
        if("track".equals(mode))
            this.mode = TRACK;
        else if("album".equals(mode))
            this.mode = ALBUM;
        else if("auto".equals(mode))
            this.mode = AUTO;
        else if("remove".equals(mode))
            this.mode = REMOVE;
        else
            throw new IllegalArgumentException(mode);
    }
    
    void setTagType(String tagtype)
    {
        // Gain storage is configured on the shared mp3 reader, matching by substring, so
        // "itunes,rva" turns on two kinds and leaves replaygain off.
        MP3Handler reader = (MP3Handler)TrackReader.getTrackReader("mp3");        
        reader.setGainStorage("itunes", tagtype.contains("itunes"));
        reader.setGainStorage("replaygain", tagtype.contains("replaygain"));
        reader.setGainStorage("rva", tagtype.contains("rva"));        
        // Rejects a value that enables none of the three kinds.
        if(!reader.getGainStorage("itunes") && !reader.getGainStorage("replaygain") && !reader.getGainStorage("rva"))
            throw new IllegalArgumentException("No Gain tag specified - must be comma seperated list of [itunes,replaygain,rva]");
    }
    
    void setDatabase(File filename)
    {
        normalizer.setDatabase(filename);
    }
    
    public void process(File file) throws Exception
    {
        // Remove mode only drops the file from the database; nothing is queued or grouped.
        if(mode == REMOVE)
            normalizer.remove(file);
        else
        {
            // Files are queued before the mode check, so with no mode set they are analysed but
            // never grouped and never written.
            normalizer.enqueue(file);

            Object key;
            if(mode == ALBUM)
                key = null;
            else if(mode == TRACK)
                key = file;
            else if(mode == AUTO)
            {
                TrackReader reader = TrackReader.getTrackReader(file);
                FieldMap map = reader.read(file);
                // Gapless tracks share a key built from their Album and Disc values so a whole
                // disc gets one adjustment; other tracks stand alone.
                if(map.get(Field.Gapless) == Boolean.TRUE)
                    key = map.get(Field.Album) + map.get(Field.Disc);
                else
                    key = file;
            }
            else
                return;
            
            // Identity check: in track mode and for non-gapless auto tracks the key is the file
            // itself, so it gets a single-element list.
            if(key == file)
                filelist.put(key, Collections.singletonList(file));
            else
            {
                List<File> l = filelist.get(key);
                if(l == null)
                    filelist.put(key, l = new ArrayList<File>());
                l.add(file);
            }
        }
    }
    
    public void close() throws Exception
    {
        // Spins until the normalizer reports completion; only then are the pool shut down and
        // results saved.
        while(!normalizer.waitForCompletion())
            ;
        normalizer.shutdown();
        normalizer.saveDatabase();
        
        DecimalFormat df = new DecimalFormat("#0.0");
        
        for(Iterator<List<File>> i = filelist.values().iterator(); i.hasNext();)
        {
            List<File> list = i.next();
                
            List<GainAnalysis> analyses = new ArrayList<GainAnalysis>(list.size());
            for(int j=0; j < list.size(); j++)
            {
                File file = list.get(j);
                GainAnalysis analysis = normalizer.getGain(file);
                if(analysis != null)
                    analyses.add(analysis);
                else if(list.size() == 1 || filelist.size() == 1)
                {
                    out.println("# Analysis failed on \"" + file + "\" - skipping");
                    list = null;
                    break;
                }
                else
                {
                    out.println("# Analysis failed on \"" + file + "\" - skipping the following " + list.size() + " tracks:");
                    for(int k=0; k<list.size(); k++)
                        out.println("## " + list.get(k));
                    list = null;
                    break;
                }
            }
            if(list == null)
                continue;

            // One adjustment is derived from all analyses in the group and the target gain, and is
            // applied to every file in it.
            float mod = GainAnalysis.getAdjustment(analyses, gain);

            for(int j=0; j < list.size(); j++)
            {
                File file = list.get(j);
                TrackReader reader = TrackReader.getTrackReader(file);
                // Files whose reader cannot write are skipped without a message.
                if(reader instanceof TrackWriter)                
                {
                    FieldMap fields = reader.read(file);
                    
                    Float z = fields.get(Field.Gain);
                    // A file with no stored gain counts as 0 dB, so a new adjustment of 0.1 dB
                    // would not be written.
                    float oldmod = (z == null) ? 0 : z.floatValue();
                    
                    float diff = Math.abs(oldmod-mod);
                    if(diff > THRESHOLD)
                    {
                        if(debug > 0)
                            out.println("debug: \"" + file  + "\" mod was " + df.format(oldmod) + "dB, now " + df.format(mod) + "dB");
                        fields.put(Field.Gain, mod);
                        // In dry-run mode the change is still reported at debug level but never
                        // written.
                        if(!dryrun)
                            ((TrackWriter)reader).write(file, fields);
                    }
                    else if(debug > 1)
                        out.println("debug: \"" + file  + "\" mod already set to " + df.format(oldmod) + "dB");    
                }
            }
            
        }
    }
}

/*
 * Prints every field and value a track reader finds in each file. It prints nothing else and
 * changes nothing, so setOutput is the only state it keeps.
 */
package org.alreto.tagger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.ff.TrackReader;

class Lister implements Action
{
    private PrintStream out;
    
    public Lister()
    {
        out = System.out;
    }
    
    public void setOutput(PrintStream out)
    {
        this.out = out;
    }
    
    public void bumpDebug()
    {
    }
    
    public void close()
    {
    }
    
    public void process(File file) throws IOException
    {
        // Files with no matching reader get a warning line instead of an exception, so a directory
        // walk carries on.
        TrackReader reader = TrackReader.getTrackReader(file);
        if(reader != null)
        {
            FieldMap map = reader.read(file);
            
            out.println(file);
            // Each entry is printed indented as "field: value" using the key's and value's
            // toString, in the map's own iteration order.
            for(Iterator<Map.Entry<Field<?>, Object>> i = map.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<Field<?>, Object> e = i.next();
                Field field = e.getKey();
                Object value = e.getValue();
                out.println("  " + field + ": " + value);
            }
        }
        else
            out.println("WARNING: No reader for \"" + file + "\"");
    }
}

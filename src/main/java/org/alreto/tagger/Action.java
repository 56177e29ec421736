/*
 * Defines what each command implements: where its output goes, per-file processing, a debug level
 * and a final close.
 */
package org.alreto.tagger;

import java.io.File;
import java.io.PrintStream;

public interface Action
{
    void setOutput(PrintStream out);
    
    void process(File file) throws Exception;
    
    void bumpDebug();
    
    void close() throws Exception;    
}

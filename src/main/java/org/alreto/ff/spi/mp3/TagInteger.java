/*
 * Decodes the first four content bytes as one int on first access and caches it for later calls.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A simple tag with pure integer data.
 * This provides an int getValue() method to extract the value.
 */
class TagInteger extends Tag {
    
    
    
    private boolean read;
    private int value;
    
    
    
    private synchronized void parse() throws IOException {
        // The flag, not the value, marks parsing as done, since zero is a legal value.
        if (!read) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                // Reads in the buffer's byte order, big-endian for the buffers Tag creates.
                // Content under four bytes underflows and becomes an IOException, and bytes beyond
                // four are ignored.
                value = data.getInt();
                read = true;
            }
            catch (BufferUnderflowException e) {
                throw new IOException(e);
            }
        }
    }
    
    
    
    int getValue() throws IOException {
        parse();
        return value;
    }
    
    
    
    public String toString() {
        try {
            return "[" + getName() + " value=" + getValue() + "]";
        }
        catch (IOException e) {
            return super.toString();
        }
    }
}

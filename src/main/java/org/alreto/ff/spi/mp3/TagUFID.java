/*
 * Splits an ID3v2 frame into a leading string, read with encoding byte 0, and the raw bytes after
 * it, decoding once on first access and caching both.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TagUFID extends Tag {

    private String type;
    private ByteBuffer value;
    
    private synchronized void parse() throws IOException {
        if (value == null) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                type = readEncodedString(data, (byte)0);
                // The slice shares the content bytes that follow the string; its capacity is the
                // byte count toString reports.
                value = data.slice();
            } catch (BufferUnderflowException e) {
                throw new IOException(e);
            }
        }
    }
    
    ByteBuffer getValue() throws IOException {
        parse();
        return value;
    }
    
    public String getType() throws IOException {
        parse();
        return type;
    }
    
    public String toString() {
        try {
            return "["+getName()+" type="+getType()+" value="+getValue().capacity()+" bytes]";
        } catch (IOException e) {
            return super.toString();
        }
    }
    
}

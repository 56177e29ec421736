/*
 * Models one tagged DAAP element. Subclasses supply the payload length, the content writer, the
 * reader and the dump, while write emits the common header: the four-byte code, then the four-byte
 * length, each big-endian, then the content. dump() renders the block as text capped at 1000
 * characters for debug logs.
 */
package org.alreto.daap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A DAAP response block. This is the atomic unit of
 * the DAAP protocol.
 */

abstract class Block { 
    private int code;
    
    void setCode(int code) {this.code= code; }
    int getCode() { return this.code; }
    /**
     * The name comes from the Blocks table lookup on the numeric code.
     */
    String getName() {return Blocks.codeToName(code); }

    abstract int length();
    abstract void writeContent(OutputStream out) throws IOException;
    abstract void read(InputStream in, int len) throws IOException;
    
    final void write(OutputStream out) throws IOException {
        int code= getCode();
        // OutputStream.write keeps only the low eight bits, so these four calls emit the int most
        // significant byte first; for code 0x12345678 the bytes are 12 34 56 78.
        out.write(code >> 24);
        out.write(code >> 16);
        out.write(code >> 8);
        out.write(code >> 0);
        // length() must count only the content bytes that writeContent produces, not this
        // eight-byte header.
        int len= length();
        out.write(len >> 24);
        out.write(len >> 16);
        out.write(len >> 8);
        out.write(len >> 0);
        writeContent(out);
    }
    
    abstract void dump(Appendable out, String nl) throws IOException;
    
    public final void dump(Appendable out) throws IOException { dump(out, "\n"); }
    
    public final String dump() {
        final int MAX= 1000; 
        
        // Counts every appended character in len but keeps at most MAX of them, so toString can
        // report the true size after truncation; 1500 chars gives the first 1000 plus "...(1500
        // chars)".
        Appendable buffer= new Appendable() {
            StringBuffer sb= new StringBuffer();
            int len;
            public String toString() {
                return len <= sb.length() ? sb.toString() : sb.toString() + "...(" + len + " chars)";
            }
     
            public Appendable append(char c) {
                len++;
                if (sb.length() < MAX)
                    sb.append(c);
                return this;
            }
            public Appendable append(CharSequence csq, int start, int end) {
                    return append(csq.subSequence(start,end));
            }
            public Appendable append(CharSequence csq) {
                len+= csq.length();
                if (sb.length() < MAX) {
                    if (sb.length() + csq.length() > MAX)
                        csq= csq.subSequence(0,MAX-sb.length());
                    sb.append(csq);
                }
                return this;
            }
        };

        try {
            // A null line separator is passed to the subclass dump. This buffer's own append
            // methods do not throw IOException, so any failure is rethrown unchecked.
            dump(buffer,null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return buffer.toString();
    }
}

/*
 * Handles an ID3v2 text frame that carries a type string before its value, both sharing one
 * encoding byte. The constructor encodes eagerly. getType and getValue decode both strings
 * together on first use and cache them, using their own value field and parse rather than those of
 * TagText.
 */
package org.alreto.ff.spi.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TagTypedText extends TagText {
    
    private String lang;
    private String type;
    private String value;

    TagTypedText() {}
    
    TagTypedText(String name, int version, int flags, String type, String value) {
        super(name, version, flags, encode(version, type, value));
    }
    
    /**
     * The encoding is chosen from type and value together so one byte covers both; the terminator
     * marks where type ends so parse can split the two strings.
     */
    private static byte[] encode(int version, String type, String value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int encoding = getStringEncoding(version, type + value);
            out.write(encoding);
            writeString(encoding, type, out);
            writeStringTerminator(encoding, out);
            writeString(encoding, value, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * value doubles as the parsed flag; type is read just before it in the same pass.
     */
    private synchronized void parse() throws IOException {
        if (value == null) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                byte encoding = data.get();
                type = readEncodedString(data, encoding);
                value = readEncodedString(data, encoding);
            } catch (BufferUnderflowException e) {
                throw new IOException(e);
            }
        }
    }

    String getType() throws IOException {
        parse();
        return type;
    }

    String getValue() throws IOException {
        parse();
        return value;
    }

    public String toString() {
        try {
            return "["+getName()+" type="+getType()+" value="+getValue()+"]";
        } catch (IOException e) {
            return super.toString();
        }
    }
    
}

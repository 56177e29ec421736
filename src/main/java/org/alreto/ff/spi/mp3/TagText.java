/*
 * Holds an ID3v2 text frame whose content is one encoding byte followed by the string. The String
 * constructor encodes eagerly through encode. getValue decodes lazily on first call and caches the
 * result in value. isInvalid reuses that cache to check for plain printable ASCII text.
 */
package org.alreto.ff.spi.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A text tag in an ID3v2 tag.
 *
 */
class TagText extends Tag {

    /**
     * Decoded text, null until parse first succeeds; it also serves as the "already parsed" flag.
     */
    private String value;
    
    /**
     * Default no-arg constructor.
     */
    TagText() {}
    
    TagText(String name, int version, int flags, String value) {
        super(name, version, flags, encode(version, value));
    }
    
    protected TagText(String name, int version, int flags, byte[] value) {
        super(name, version, flags, value);
    }

    /**
     * Picks the encoding from the text via getStringEncoding, writes it as the leading byte, then
     * the encoded string; an IOException from the in-memory stream is rethrown unchecked.
     */
    static byte[] encode(int version, String value) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int encoding = getStringEncoding(version, value);
            out.write(encoding);
            writeString(encoding, value, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Synchronized so concurrent callers decode only once; empty content is read as encoding 0.
     */
    private synchronized void parse() throws IOException {
        if (value == null) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                byte encoding = data.remaining() > 0 ? data.get() : 0;
                value = readEncodedString(data, encoding);
            } catch (BufferUnderflowException e) {
                // Underflow means the content ended early; turning it into IOException lets
                // toString fall back to super.toString.
                throw new IOException(e);
            }
        }
    }

    String getValue() throws IOException {
        parse();
        return value;
    }
    
    public String toString() {
        try {
            return "["+getName()+" text="+getValue()+"]";
        } catch (IOException e) {
            return super.toString();
        }
    }
    
    boolean isInvalid() {
        ByteBuffer data = getContent();
        data.rewind();
        byte encoding = data.remaining() > 0 ? data.get() : 0;
        // Only encoding 0 is checked: content that fails to decode, or holds a char outside
        // 32..127, counts as invalid, e.g. a tab (9) or 'é' (233) gives true; any other encoding
        // byte gives false.
        if (encoding == 0) {
            try {
                getValue();
            } catch (IOException e) {
                return true;
            }
            if (value != null) {
                for (int i = 0 ; i < value.length() ; ++i) {
                    char c = value.charAt(i);
                    if (c > 127 || c < 32) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}

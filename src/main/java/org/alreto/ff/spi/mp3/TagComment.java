/*
 * Builds and reads comment frames whose content is an encoding byte, a three-character language
 * code, then a type string and a value, each ended by a terminator sized for the encoding. The
 * constructor encodes the fields into the base tag's content. A tag read from a file decodes them
 * lazily: each getter calls parse, which fills all three fields on the first call and caches them.
 */
package org.alreto.ff.spi.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TagComment extends Tag {
    
    private String lang;
    private String type;
    /**
     * Null until parse succeeds; decoding never yields null, so a non-null value marks the fields
     * as parsed.
     */
    private String value;
    
    
    
    TagComment() {
        
    }
    
    
    
    private static byte[] encode(int version, String lang, String type, String value) {
        try  {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            //to keep things simple we base the string encoding on the content of the
            //type and the value, ie, if either are not ascii then we use the same one
            //for them both.
            int encoding = Tag.getStringEncoding(version, type + value);
            // Versions 2 and 3 get 0, or 2 (UTF-16 without BOM, two-byte terminators) if any
            // character is outside printable ASCII; version 4 gets 3. E.g. version 3, type "" and
            // value "hi" give 8 bytes: encoding, three language bytes, one terminator, "hi", one
            // terminator.
            out.write(encoding);

            //write language and type
            out.write(lang.charAt(0));
            out.write(lang.charAt(1));
            out.write(lang.charAt(2));
            Tag.writeString(encoding, type, out);
            Tag.writeStringTerminator(encoding, out);
            
            //write value
            Tag.writeString(encoding, value, out);
            Tag.writeStringTerminator(encoding, out);
        
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
            
    

    TagComment(int version, int flags, String lang, String type, String value) {
        super(version == 2 ? "COM" : "COMM", version, flags,
            encode(version, lang, type, value));
    }
    
    
    private synchronized void parse() throws IOException {
        if (value == null) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                byte encoding = data.get();
                lang = readFixedString(data, 3);
                type = readEncodedString(data, encoding);
                value = readEncodedString(data, encoding);
            }
            catch (BufferUnderflowException e) {
                // Empty content underflows on the encoding byte; content too short for the
                // language raises EOFException directly instead.
                throw new IOException(e);
            }
        }
    }
    

    String getLanguage() throws IOException {
        parse();
        return lang;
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
            return "[" + getName() + " lang=" + getLanguage() + " type=" + getType() + " value=" + getValue() + "]";
        }
        catch (IOException e) {
            return super.toString();
        }
    }
}

package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Picture tags are read lazily, and only the position and length of the image bytes are kept, not
 * the bytes themselves.
 */
class TagImage extends Tag {

    
    
    
    private String mimetype;
    private String description;
    private int picturetype;
    private long offset;
    private int length;
    
    
    /**
     * Parse out the info for this image tag.
     */
    private synchronized void parse() throws IOException {
        // Zero marks not-parsed: a parsed offset includes the tag header, so it is never zero.
        if (offset == 0) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                
                //encoding
                byte encoding = data.get();
                
                //mime type
                if (getVersion() == 2) {
                    // v2 stores a 3-character image format, while later versions store a
                    // NUL-terminated ISO-8859-1 MIME string.
                    mimetype = readFixedString(data, 3);
                }
                else {
                    mimetype = readEncodedString(data, (byte)0);
                }
                
                //picture type
                picturetype = data.get() & 0xff;
                
                //description
                description = readEncodedString(data, encoding);
                
                //store image length
                length = data.remaining();
                
                //map short image formats and nonstandard names to MIME types
                if (mimetype.equals("PNG")) {
                    mimetype = "image/png";
                }
                else if (mimetype.equals("JPG")) {
                    mimetype = "image/jpeg";
                }
                else if (mimetype.equals("GIF")) {
                    mimetype = "image/gif";
                }
                else if (mimetype.equals("image/jpg")) {
                    mimetype = "image/jpeg";
                }
                // This is the absolute file position of the image bytes: file offset 1000, header
                // 10 and position 25 give 1035.
                offset = getFileOffset() + getContentOffset() + data.position();
            }
            catch (BufferUnderflowException e) {
                throw new IOException(e);
            }
        }
    }
    
    
    /**
     * Get the offset of the image data in the file stream.
     */
    long getOffset() throws IOException {
        parse();
        return offset;
    }
    
    
    /**
     * Get the length of the image data in the file stream.
     */
    int getLength() throws IOException {
        parse();
        return length;
    }
    
    
    /**
     * Get the type of the image.
     */
    int getType() throws IOException {
        parse();
        return picturetype;
    }
    
    
    /**
     * Get the mime type of this tag.
     */
    String getMIMEType() throws IOException {
        parse();
        return mimetype;
    }
    
    
    /**
     * Get the description of this tag.
     */
    String getDescription() throws IOException {
        parse();
        return description;
    }
    
    
    /**
     * Debugging output.
     */
    public String toString() {
        try {
            return "[" + getName() + " type=" + getType() + " mime=" + getMIMEType() + " desc=" + getDescription() + " pos=" + getOffset() + "/" + getLength() + "]";
        }
        catch (IOException e) {
            return super.toString();
        }
    }
}

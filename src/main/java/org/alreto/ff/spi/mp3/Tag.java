package org.alreto.ff.spi.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * Represents a tag within an MP3 tag block.
 * This base class represents an arbitrary/unknown tag. Most tag implementations are below this level in the
 * class heirarchy. To create the right subclass of Tag, use the read() method.
 */
class Tag {
    /**
     * Lookup table to find the implementation class for a tag.
     */
    private static final Properties TAGCLASSES; static {
        // Any failure loading the lookup table aborts class initialisation, so Tag cannot be used
        // at all unless tagclasses.properties sits beside this class.
        try {
            //the tag classes are otherwise only loaded by name, so reference them here
            Object[] required = new Object[] {
                TagComment.class,
                TagGenre.class,
                TagImage.class,
                TagInteger.class,
                TagNumber.class,
                TagText.class,
                TagPosition.class,
                TagTimestamp.class,
                TagTypedText.class,
                TagUFID.class
            };
            TAGCLASSES = new Properties();
            InputStream in = Tag.class.getResourceAsStream("tagclasses.properties");
            TAGCLASSES.load(in);
            in.close();
        }
        catch (Exception e) {
            //shouldn't happen
            throw new RuntimeException(e);
        }
    }


    /**
     * Field data.
     */
    private String name;
    private int flags;
    private int version;
    /**
     * Distance from the first byte of the tag name to the first content byte; zero for tags built
     * in memory.
     */
    private int dataoffset;
    /**
     * Absolute position of the tag name in the file; zero for tags built in memory.
     */
    private long fileoffset;
    private ByteBuffer data;



    /**
     * Used through reflection by read(), which fills every field afterwards; each class named in
     * the lookup table needs a no-argument constructor too.
     */
    Tag() {

    }



    /**
     * Base tag constructor.
     */
    Tag(String name, int version, int flags, byte[] data) {
        // The content is copied into a buffer owned by the tag, so later changes to the array do
        // not reach it. A null array leaves the content unset.
        this.version = version;
        this.flags = flags;
        this.name = name;
        if (data != null) {
            this.data = ByteBuffer.allocate(data.length);
            this.data.put(data);
            this.data.rewind();
        }
    }



    /**
     * Parse out a tag at the specified position in the stream.
     * Creates the correct subclass for the tag if available.
     * If the tag block is invalid then null is returned.
     */
    static final Tag read(ByteBuffer in, int version, long offset) throws IOException {
        // The position of the name is kept for both the file offset and the content offset.
        int start = in.position();

        //read the first four bytes to check the validity of the tag.
        //the type will be the first three/four bytes of this.
        int namelen = (version == 2) ? 3 : 4;
        // Fewer than namelen + 4 bytes left is treated as end of data, the same as zero padding.
        String name = in.remaining() > namelen + 3 ? readFixedString(in, namelen) : null;
        // Zero bytes where a name should be mark the padding after the last tag.
        if (name == null || "\0\0\0\0".equals(name) || "\0\0\0".equals(name)) {
            //end of data
            return null;
        }

        //a three-character name followed by a zero byte is treated as a v2 tag name
        boolean bad3 = false;
        // In a v3 or v4 block, a fourth name byte of zero marks a three-character v2 name.
        if (version > 2) {
            if (name.charAt(3) == 0) {
                name = name.substring(0, 3);
                bad3 = true;
            }
        }

        //get the size according to the version.
        //for a v2 name found in a v3 block, the size has consumed one byte too many and
        //an extra byte is discarded.
        int size, flags;
        // The v4 size is sync-safe, with 7 bits per byte: bytes 00 00 02 01 give 2*128 + 1 = 257.
        if (version == 4) {
            size = readSyncInt(in);
            flags = ((in.get() & 0xff) << 8) + (in.get() & 0xff);
        }
        else if (version == 3) {
            size = in.getInt();
            flags = ((in.get() & 0xff) << 8) + (in.get() & 0xff);
            if (bad3) {
                //discard the 'unused' byte that's in there
                in.get();
                // The discarded byte was counted in the size, so the content is one byte shorter.
                size--;
                // From here on the tag is a v2 tag and is written back with a 6-byte header.
                version = 2;
            }
        }
        else {
            // The v2 size is a 24-bit big-endian value: bytes 00 01 00 give 256, and there are no
            // flags.
            size = ((in.get() & 0xff) << 16) + ((in.get() & 0xff) << 8) + (in.get() & 0xff);
            flags = 0;
        }

        //make sure size is sensible: the content must fit in what is left
        if (size > in.remaining() || size < 0) {
            return null;
        }

        //work out the class that we're after.
        //a few drop-ins allow us to decode other unsupported tags in a text-like fashion
        String type = (String)TAGCLASSES.get(name);
        // Unlisted names starting with W are decoded as text.
        if (type == null && name.charAt(0) == 'W') {
            type = "TagText";
        }
        Tag tag;
        if (type == null) {
            tag = new Tag();
        }
        else {
            try {
                String classname = Tag.class.getName();
                // Type names in the table are simple class names in this package, so "TagText"
                // becomes org.alreto.ff.spi.mp3.TagText.
                classname = classname.substring(0, classname.lastIndexOf(".") + 1) + type;
                tag = (Tag)Class.forName(classname).newInstance();
            }
            catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        //setup the fields and return the new tag
        tag.name = name;
        tag.fileoffset = offset + start;
        tag.version = version;
        tag.flags = flags;

        //read in the tag data
        int oldlimit = in.limit();
        // The limit is narrowed so the slice covers exactly size bytes. The content offset is the
        // header length: 6 for v2, 10 for v3 and v4, and 11 for a v2 name inside a v3 block.
        in.limit(in.position() + size);
        tag.dataoffset = in.position() - start;
        // The slice shares its bytes with the input buffer instead of copying them.
        tag.data = in.slice();
        // The old limit is restored and the position moved past the content, so the next read
        // starts at the following tag.
        in.limit(oldlimit).position(in.position() + size);

        return tag;
    }



    /**
     * Write a sync-safe integer in four bytes to the stream.
     */
    static final void writeSyncInt(int i, ByteBuffer out) {
        // Only the low 28 bits survive, 7 per byte: 257 is written as 00 00 02 01.
        out.put((byte)((i >> 21) & 0x7f));
        out.put((byte)((i >> 14) & 0x7f));
        out.put((byte)((i >> 7) & 0x7f));
        out.put((byte)(i & 0x7f));
    }



    /**
     * Return the string type-byte to use for encoding a string. This will be the 'best'
     * choice given the version and the string passed.
     */
    static final int getStringEncoding(int version, String value) {
        // Encoding codes are 0 for ISO-8859-1, 1 for UTF-16 with a BOM, 2 for UTF-16BE and 3 for
        // UTF-8. An empty value gives 0 below v4.
        int encoding;
        if (version == 4) {
           //ID3v2.4 values are always encoded as UTF-8.
           encoding = 3;
        }
        else {
           //Otherwise, ISO8859-1 unless a character is outside printable ASCII
           encoding = 0;
           for (int i = 0; encoding == 0 && i < value.length(); i++) {
               // Control characters, tab and newline included, also switch the value to UTF-16BE.
               if (value.charAt(i) > 0x7f || value.charAt(i) < 0x20) {
                   encoding = 2;
               }
           }
        }
        return encoding;
    }



    /**
     * Check if this tag is potentially bogus. Subclasses override this to detect tags which are
     * well-formed but invalid.
     */
    boolean isInvalid() {
        return false;
    }



    /**
     * Write a string in the specified encoding to the specified output stream.
     */
    static final void writeString(int encoding, String value, OutputStream out) throws IOException {

        // Every code other than 0 and 3 writes UTF-16BE, and code 1 adds a BOM first.
        OutputStreamWriter w = new OutputStreamWriter(out,
            (encoding == 3) ? "UTF-8" : (encoding == 0) ? "ISO-8859-1" : "UTF-16BE");

        //write BOM
        if (encoding == 1) {
            w.write(0xfeff);
        }

        //write string
        w.write(value);
        // The flush is needed because the writer buffers. The writer is never closed, so out stays
        // open for the terminator.
        w.flush();
    }



    /**
     * Write a string terminator for the specified encoding to the stream.
     */
    static final void writeStringTerminator(int encoding, OutputStream out) throws IOException {
        // Single-byte encodings (0 and 3) end with one zero byte, and UTF-16 ends with two.
        out.write(0);
        if (encoding == 1 || encoding == 2) {
            out.write(0);
        }
    }



    /**
     * Get the buffer which corresponds to this tag.
     */
    ByteBuffer getAsByteBuffer() {
        ByteBuffer buf = ByteBuffer.allocate(length());
        // Only three name characters are written here. The fourth follows below for v3 and v4.
        buf.put((byte)name.charAt(0));
        buf.put((byte)name.charAt(1));
        buf.put((byte)name.charAt(2));

        int size = data.limit();
        if (version == 2) {
           //version 2 has a three-byte encoded size
           buf.put((byte)(size >> 16));
           buf.put((byte)(size >> 8));
           buf.put((byte)size);
        }
        else {
           //version 3,4 have a four-byte size and two flag bytes
           buf.put((byte)name.charAt(3));
           if (version == 3) {
               buf.putInt(size);
           }
           else {
               writeSyncInt(size, buf);
           }
           buf.putShort((short)flags);
        }

        //write data
        data.rewind();
        buf.put(data);
        buf.flip();
        return buf;
    }



    /**
     * Simple equality test for two tags.
     */
    public boolean equals(Object o) {
        // Classes must match exactly, so a subclass instance never equals a plain Tag with the
        // same bytes.
        if (o.getClass() == getClass()) {
            Tag tag = (Tag)o;
            if (name.equals(tag.name) &&
                flags == tag.flags &&
                version == tag.version &&
                data.limit() == tag.data.limit())
            {
                // Absolute indexes are used, so the buffer positions do not affect the result.
                for (int i = 0; i < data.limit(); i++) {
                    if (data.get(i) != tag.data.get(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }



    /**
     * Return the offset into the file where this tag begins. The offset is that of the first byte of the
     * tag name. Note it is only valid when you read a tag from a file, it will be zero for freshly-created tags.
     */
    final long getFileOffset() {
        return fileoffset;
    }



    /**
     * Return the offset into the tag where the content begins. Always returns zero for freshly-created tags, or a
     * constant value for those parsed from files.
     */
    protected final int getContentOffset() {
        return dataoffset;
    }



    /**
     * Get the content of this tag as a ByteBuffer.
     */
    final ByteBuffer getContent() {
        return data;
    }



    /**
     * Returns the encoded length of the tag.
     */
    final int length() {
        // A 20-byte content gives 30 bytes under v3 or v4 and 26 under v2.
        return data.capacity() + (version == 2 ? 6 : 10);
    }



    /**
     * Get the name of this tag.
     */
    final String getName() {
        return name;
    }



    /**
     * Get the flags for this tag.
     */
    final int getFlags() {
        return flags;
    }



    /**
     * Get the version of the id3 tag file that this tag was read from, or
     * will be written to.
     */
    final int getVersion() {
        return version;
    }




// ----------------------------------------------------------------------------
// Static IO utilities for reading data.
// ----------------------------------------------------------------------------



    /**
     * Read a string from the current position in the stream. The encoding fuzz for ISO8859, UTF16 and UTF8 is
     * handled depending on the encoding byte passed.
     */
    static final String readEncodedString(ByteBuffer in, byte encoding) throws IOException {

        //encoding values up to 0x03 select the encoding, and anything greater is a byte
        //of data to prepend to an ISO8859-1 string. After encoding we accumulate data
        //into a character buffer.
        StringBuilder sb = new StringBuilder();
        // The encoding is a signed byte, so only 0x04 to 0x7F count as a leading data byte. Values
        // 0x80 to 0xFF are negative and reach the exception at the end.
        if (encoding == 0 || encoding > 3) {
            if (encoding > 3) {
                sb.append((char)(encoding & 0xff));
            }
            byte b;
            // Reading stops at a zero byte or at the end of the buffer, and the zero itself is
            // consumed.
            while (in.remaining() > 0 && (b = in.get()) != 0) {
                sb.append((char)(b & 0xff));
            }
        }

        //handle UTF16 with BOM
        else if (encoding == 1) {
            // With fewer than two bytes left, the result is an empty string.
            if (in.remaining() >= 2) {
                char c = (char)(((in.get() & 0xff) << 8) + (in.get() & 0xff));
                if (c == 0xFFFE) {
                    // The byte-order change stays on the buffer for any later reads.
                    in.order(ByteOrder.LITTLE_ENDIAN);
                }
                else if (c == 0xFEFF) {
                    in.order(ByteOrder.BIG_ENDIAN);
                }
                else {
                    // Without a BOM, the first two bytes are kept as one big-endian character.
                    in.order(ByteOrder.BIG_ENDIAN);
                    sb.append(c);
                }
                // A trailing odd byte is left unread.
                while (in.remaining() > 1 && (c = in.getChar()) != 0) {
                    sb.append(c);
                }
            }
        }
        
        //UTF16 without BOM (hmm)
        else if (encoding == 2) {
            // Big-endian is set explicitly because an earlier UTF-16 read may have left the buffer
            // little-endian.
            in.order(ByteOrder.BIG_ENDIAN);
            char c;
            while (in.remaining() > 1 && (c = in.getChar()) != 0) {
                sb.append(c);
            }
        }

        //UTF8 guff
        else if (encoding == 3) {
            byte b;
            while (in.remaining() > 0 && (b = in.get()) != 0) {
                char c;
                // Lead bytes 0x80 to 0xC1 cannot start a valid sequence and are rejected.
                if ((b & 0xff) <= 0x7f) {
                    c = (char)(b & 0xff);
                }
                else if ((b & 0xff) <= 0xc1) {
                    throw new IOException("Invalid UTF8 sequence");
                }
                else if ((b & 0xff) <= 0xdf && in.remaining() > 0) {
                    // C3 A9 gives (0x03 << 6) + 0x29 = 0xE9.
                    c = (char)(((b & 0x1f) << 6) + (in.get() & 0x3f));
                }
                else if ((b & 0xff) <= 0xef && in.remaining() > 1) {
                    c = (char)(((b & 0x0f) << 12) + ((in.get() & 0x3f) << 6) + (in.get() & 0x3f));
                }
                else if ((b & 0xff) <= 0xf4 && in.remaining() > 2) {
                    // A code point above the basic plane becomes a surrogate pair.
                    sb.appendCodePoint(((b & 0x7) << 18) + ((in.get() & 0x3f) << 12) + ((in.get() & 0x3f) << 6) + (in.get() & 0x3f));
                    continue;
                }
                else {
                    // This is reached by lead bytes above 0xF4 and by sequences cut short at the
                    // end of the buffer.
                    throw new IOException("Invalid UTF8 sequence");
                }
                sb.append(c);
            }
        }
        else {
            throw new IOException("Invalid encoding " + encoding);
        }
        return sb.toString();
    }



    /**
     * Read a string of the specified length, and spanning the specified number of bytes in the stream.
     */
    static final String readFixedString(ByteBuffer in, int len) throws IOException {
        // Each byte becomes one character, with values from 0 to 255.
        if (in.remaining() < len) {
            throw new EOFException("EOF reading " + len + " byte String");
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append((char)(in.get() & 0xff));
        }
        return sb.toString();
    }



    /**
     * Read a sync safe integer from the stream.
     */
    static final int readSyncInt(ByteBuffer in) {
        // Bytes 00 00 02 01 give 257, and the top bit of each byte is ignored.
        return
                ((in.get() & 0x7f) << 21) +
                ((in.get() & 0x7f) << 14) +
                ((in.get() & 0x7f) << 7) +
                (in.get() & 0x7f);
    }



// ----------------------------------------------------------------------------
// Debugging
// ----------------------------------------------------------------------------



    /**
     * Debugging output.
     */
    public String toString() {
        return "[" + getName() + " data=" + getContent().capacity() + " bytes]";
    }
}

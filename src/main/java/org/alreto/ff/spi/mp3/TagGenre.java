/*
 * Stores a genre in a text frame. A known genre name is written as its index in the shared genre
 * table, in parentheses, and such an index is turned back into the name when read. parse runs
 * once, on the first getValue, and caches the result.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.alreto.ff.TrackReader;

class TagGenre extends TagText {
    
    
    
    private String value;
    
    
    
    TagGenre() {
        
    }
    
    
    
    private static String encodeGenre(String genre) {
        for (int i = 0; i < TrackReader.MP3GENRES.length; i++) {
            if (TrackReader.MP3GENRES[i].equalsIgnoreCase(genre)) {
                // The first case-insensitive match wins, so a name at index 17 is written as
                // "(17)"; unknown names are written as given.
                return "(" + i + ")";
            }
        }
        return genre;
    }
    
    

    TagGenre(String name, int version, int flags, String genre) {
        super(name, version, flags, encodeGenre(genre));
    }
    
    
    

    
    private synchronized void parse() throws IOException {
        if (value == null) {
            try {
                ByteBuffer data = getContent();
                data.rewind();
                byte encoding = data.get();

                //accept either a string name or an index in form (20)
                value = readEncodedString(data, encoding);
                // An empty string, a non-number such as "(abc)" or an index outside the table
                // throws here and leaves the decoded text unchanged.
                try {
                    if (value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')') {
                        value = TrackReader.MP3GENRES[Integer.parseInt(value.substring(1, value.length() - 1))];
                    }
                }
                catch (Exception e) {
                    //not a usable index, keep the text as it is
                }
            }
            catch (BufferUnderflowException e) {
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
            return "[" + getName() + " value=" + getValue() + "]";
        }
        catch (IOException e) {
            return super.toString();
        }
    }
}

/*
 * Defines track fields that are computed on the fly for DAAP rather than stored. Some derive their
 * values from other fields, and the rest return constants or the track's index. AlbumId builds on
 * GroupArtist, which picks the artist used for grouping, and hashes the album and that artist
 * through digest64 into a non-negative 64-bit id. digest64 shares one MD5 instance across callers
 * under the class lock.
 */
package org.alreto.daap;

import java.security.MessageDigest;

import org.alreto.db.AbstractField;
import org.alreto.db.DerivedField;
import org.alreto.db.Field;
import org.alreto.db.Track;

/**
 * Class to represent fields that are specifically create for DAAP,
 * like various "Group*" fields. Most of these need logic to compute
 * their values (e.g. {@see GroupArtist}).<p>
 * <b>Important</b> Whenever a field here is modified, the
 * track rows in the database and / or the cache needs to be updated */

class DaapField {

    /**
     * Marked cacheable. The result is 0 when the album or the group artist is missing, or when
     * hashing fails, since digest64 signals failure with -1.
     */
    static final DerivedField<Long> AlbumId= new DerivedField<Long>("AlbumId") {
        public Long get(Track track) {
            String album= track.get(Field.Album);
            String artist= track.get(GroupArtist);
            if (album != null && artist != null) {
                long val= digest64(album,artist);
                if (val >= 0) return val;
            }
            return 0L;
        }
        
        @Override
        public boolean isCacheable() { return true; }
    };
    
    static final DerivedField<String>  GroupArtist= new DerivedField<String>("GroupArtist") {
        public String get(Track track) {
            // Compilation tracks all group under the literal "Various"; other tracks prefer
            // AlbumArtist and fall back to Artist, which may still be null.
            boolean compilation= track.get(Field.Compilation).booleanValue();
            String artist;
            if (compilation)
                artist= "Various";
            else {
                artist= track.get(Field.AlbumArtist);
                if (artist == null) artist= track.get(Field.Artist);
            }
            return artist;
        }
    };

    static final AbstractField<String>  MediaDescription= new DerivedField<String>("MediaDescription") {
        public String get(Track track) { return "MPEG audio file"; }
    };
    
    static final AbstractField<Integer>  DatabaseIndex= new DerivedField<Integer>("DatabaseIndex") {
        public Integer get(Track track) { return track.getIndex(); }
    };

    static final AbstractField<Integer>  ItemKind= new DerivedField<Integer>("ItemKind") {
        public Integer get(Track track) { return 2; }
    };
    
    static final AbstractField<Integer>  SongDataKind= new DerivedField<Integer>("SongDataKind") {
        public Integer get(Track track) { return 0; }
    };
    
    static final AbstractField<Integer>  MediaKind= new DerivedField<Integer>("MediaKind") {
        public Integer get(Track track) { return 1; }
    };
    
    static synchronized long digest64(String ... keys) {
        try {
            // Created on first use and reused; digest() below also resets it, so each call starts
            // from a clean state.
            if (digest == null) digest= MessageDigest.getInstance("MD5");
            for (int i= 0; i < keys.length; i++)
                if (keys[i] != null)
                    digest.update(keys[i].getBytes("UTF-8"));
            byte[] value= digest.digest();
            // Folds the 16-byte MD5 into 8 bytes by XORing each adjacent pair, placing pair 0 in
            // the top byte and pair 7 in the bottom byte.
            long v= ((long)((value[ 0]^value[ 1]) & 0xff) << 56)
                   ^((long)((value[ 2]^value[ 3]) & 0xff) << 48)
                   ^((long)((value[ 4]^value[ 5]) & 0xff) << 40)
                   ^((long)((value[ 6]^value[ 7]) & 0xff) << 32)
                   ^((long)((value[ 8]^value[ 9]) & 0xff) << 24)
                   ^((long)((value[10]^value[11]) & 0xff) << 16)
                   ^((long)((value[12]^value[13]) & 0xff) << 8)
                   ^((long)((value[14]^value[15]) & 0xff) << 0);
            // Clearing the sign bit keeps every successful result at 0 or above, which leaves -1
            // free to mean failure.
            v&= 0x7fffffffffffffffL;
            return v;
        } catch (Exception e) {
            return -1;
        }
    }
    
    private static MessageDigest digest;
}

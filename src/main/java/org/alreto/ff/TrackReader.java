package org.alreto.ff;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.alreto.core.ServiceContext;
import org.alreto.db.FieldMap;
import org.alreto.ff.spi.mp3.MP3Handler;

/**
 * Reads the fields and the audio of a music file. The reader for a file is chosen by its type,
 * which is the file's extension.
 */
public abstract class TrackReader {

    /**
     * The ID3v1 genres, by number.
     */
    public static final String[] MP3GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
        "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
        "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
        "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
        "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
        "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
        "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi",
        "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
        "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival",
        "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
        "Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
        "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
        "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
        "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall", "Goa", "Drum & Bass",
        "Club-House", "Hardcore", "Terror", "Indie", "BritPop", "Negerpunk", "Polsk Punk", "Beat",
        "Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover", "Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
        "Thrash Metal", "Anime", "JPop", "Synthpop"
    };

    /**
     * The single MP3 reader, made on first use under the class lock of getTrackReader(String).
     */
    private static TrackReader mp3;

    /**
     * Get the reader for a file, or null if no reader handles it.
     */
    public static TrackReader getTrackReader(File file) {
        String name = file.getName();
        // The type is the text after the last dot, so song.v2.mp3 is mp3, and a name without a dot
        // has no reader.
        int ix = name.lastIndexOf('.');
        return ix < 0 ? null : getTrackReader(name.substring(ix + 1));
    }

    /**
     * Get the reader for a type, or null if no reader handles it. All callers share one reader
     * for each type.
     */
    public static synchronized TrackReader getTrackReader(String type) {
        // Only mp3 is handled, in any case: MP3 and mp3 get the same reader.
        if (!"mp3".equalsIgnoreCase(type)) {
            return null;
        }
        // Synchronized so that concurrent callers never build two readers; the one reader then
        // serves all threads at once.
        if (mp3 == null) {
            mp3 = new MP3Handler();
        }
        return mp3;
    }

    /**
     * The context is not used; these give the same reader as the forms without it.
     */
    public static TrackReader getTrackReader(ServiceContext context, File file) {
        return getTrackReader(file);
    }

    public static TrackReader getTrackReader(ServiceContext context, String type) {
        return getTrackReader(type);
    }

    /**
     * Read the fields of a file.
     */
    public abstract FieldMap read(File file) throws IOException;

    /**
     * Get the decoded audio of a file as PCM.
     */
    public abstract AudioInputStream getAudioInputStream(File file) throws IOException, UnsupportedAudioFileException;
}

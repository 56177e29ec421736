/*
 * Defines the DMAP content codes as static constants and acts as the registry and factory for
 * their blocks. Each constant is built through l, n or s, whose BlockDef constructor packs the
 * four characters into an int and records the definition in an ordered list and in maps by long
 * name and by code, so the registry fills during class initialization. The create methods build
 * list, number and string blocks for a definition; getFieldAsBlock turns a track field into a
 * block chosen by long name; getAllMeta lists the long names that carry a field; read decodes one
 * block from a stream, choosing its class from the registered type of its code.
 */
package org.alreto.daap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alreto.db.AbstractField;
import org.alreto.db.Field;
import org.alreto.db.Track;

/**
 * The DMAP content codes, and the factory of the blocks that carry them. Each code is a constant
 * named after its four characters, registered with its long name and its DMAP type; the codes
 * that clients ask for by long name in "meta" and in filters carry the field they hold.
 */
class Blocks {

    /** The DMAP types, as /content-codes sends them. */
    static final int BYTE = 1, UBYTE = 2, SHORT = 3, USHORT = 4, INT = 5, UINT = 6, LONG = 7, ULONG = 8,
        STRING = 9, DATE = 10, VERSION = 11, LIST = 12;

    /**
     * These registries are declared before the constants on purpose: static fields initialize in
     * text order, so they must exist when each constant's constructor adds itself, or registration
     * would hit null. A later code with the same long name or characters replaces the earlier one
     * in the maps while all keeps both.
     */
    private static final List<BlockDef> all = new ArrayList<BlockDef>();
    private static final Map<String, BlockDef> descriptions = new HashMap<String, BlockDef>();
    private static final Map<Integer, BlockDef> codes = new HashMap<Integer, BlockDef>();

    /** A content code: its four characters as an int, its long name, its type and its field. */
    static class BlockDef {
        private final int code;
        private final String description;
        private final int type;
        private final AbstractField<?> field;

        private BlockDef(String code, String description, int type, AbstractField<?> field) {
            // Packs the four characters big-endian into one int, keeping the low byte of each:
            // minm becomes 0x6d696e6d; a code shorter than four characters makes charAt throw.
            this.code = ((code.charAt(0) & 0xff) << 24) | ((code.charAt(1) & 0xff) << 16) | ((code.charAt(2) & 0xff) << 8) | (code.charAt(3) & 0xff);
            this.description = description;
            this.type = type;
            this.field = field;
            all.add(this);
            descriptions.put(description, this);
            codes.put(this.code, this);
        }

        int getCode() { return code; }
        String getDescription() { return description; }
        int getType() { return type; }
        AbstractField<?> getField() { return field; }
        public String toString() { return codeToName(code) + "(" + description + ")"; }
    }

    /** A container of other blocks. */
    static class BlockDefL extends BlockDef {
        private BlockDefL(String code, String description) { super(code, description, LIST, null); }
    }

    /** A number of 1, 2, 4 or 8 bytes; dates and versions take 4. */
    static class BlockDefN extends BlockDef {
        private BlockDefN(String code, String description, int type, AbstractField<?> field) { super(code, description, type, field); }

        /**
         * BYTE and UBYTE give 1, SHORT and USHORT 2, LONG and ULONG 8, and INT, UINT, DATE and
         * VERSION fall through to 4; the <= tests depend on the numeric order of the type
         * constants.
         */
        int getWidth() {
            int type = getType();
            return type <= UBYTE ? 1 : type <= USHORT ? 2 : type == LONG || type == ULONG ? 8 : 4;
        }
    }

    /** A string, or raw bytes. */
    static class BlockDefS extends BlockDef {
        private BlockDefS(String code, String description, AbstractField<?> field) { super(code, description, STRING, field); }
    }

    /**
     * Short factory names keep the table compact; each call registers its code as a side effect of
     * construction.
     */
    private static BlockDefL l(String code, String description) { return new BlockDefL(code, description); }
    private static BlockDefN n(String code, String description, int type) { return new BlockDefN(code, description, type, null); }
    private static BlockDefN n(String code, String description, int type, AbstractField<?> field) { return new BlockDefN(code, description, type, field); }
    private static BlockDefS s(String code, String description) { return new BlockDefS(code, description, null); }
    private static BlockDefS s(String code, String description, AbstractField<?> field) { return new BlockDefS(code, description, field); }

    // dmap
    static final BlockDefL mccr = l("mccr", "dmap.contentcodesresponse");
    /**
     * List codes carry no field, so getFieldAsBlock and getAllMeta skip them; create(BlockDefL)
     * gives a ListBlock with only the code set.
     */
    static final BlockDefL mdcl = l("mdcl", "dmap.dictionary");
    static final BlockDefL mlog = l("mlog", "dmap.loginresponse");
    static final BlockDefL mupd = l("mupd", "dmap.updateresponse");
    static final BlockDefL mlcl = l("mlcl", "dmap.listing");
    static final BlockDefL mlit = l("mlit", "dmap.listingitem");
    static final BlockDefL msrv = l("msrv", "dmap.serverinforesponse");
    static final BlockDefL mshl = l("mshl", "dmap.sortingheaderlisting");
    static final BlockDefL medc = l("medc", "dmap.editdictionary");
    /**
     * Numeric codes take their width from the type: INT codes like this one are written in 4
     * bytes, BYTE codes in 1 and SHORT codes in 2.
     */
    static final BlockDefN mstt = n("mstt", "dmap.status", INT);
    static final BlockDefN muty = n("muty", "dmap.updatetype", BYTE);
    static final BlockDefN mtco = n("mtco", "dmap.specifiedtotalcount", INT);
    static final BlockDefN mrco = n("mrco", "dmap.returnedcount", INT);
    /**
     * A code with a field: asking for dmap.itemid in meta or a filter reads
     * DaapField.DatabaseIndex from the track through getFieldAsBlock.
     */
    static final BlockDefN miid = n("miid", "dmap.itemid", INT, DaapField.DatabaseIndex);
    static final BlockDefN mper = n("mper", "dmap.persistentid", LONG);
    static final BlockDefN mimc = n("mimc", "dmap.itemcount", INT);
    static final BlockDefN mctc = n("mctc", "dmap.containercount", INT);
    static final BlockDefN meds = n("meds", "dmap.editcommandssupported", INT);
    static final BlockDefN mcti = n("mcti", "dmap.containeritemid", INT);
    static final BlockDefN mpco = n("mpco", "dmap.parentcontainerid", INT);
    static final BlockDefN mcnm = n("mcnm", "dmap.contentcodesnumber", INT);
    static final BlockDefN mcty = n("mcty", "dmap.contentcodestype", SHORT);
    static final BlockDefN mlid = n("mlid", "dmap.sessionid", INT);
    static final BlockDefN musr = n("musr", "dmap.serverrevision", INT);
    static final BlockDefN mikd = n("mikd", "dmap.itemkind", BYTE, DaapField.ItemKind);
    static final BlockDefN msup = n("msup", "dmap.supportsupdate", BYTE);
    static final BlockDefN msto = n("msto", "dmap.utcoffset", INT);
    static final BlockDefN mstm = n("mstm", "dmap.timeoutinterval", INT);
    /**
     * DATE codes, and VERSION codes such as mpro, fall to the 4-byte width.
     */
    static final BlockDefN mstc = n("mstc", "dmap.utctime", DATE);
    static final BlockDefN msrs = n("msrs", "dmap.supportsresolve", BYTE);
    static final BlockDefN msqy = n("msqy", "dmap.supportsquery", BYTE);
    static final BlockDefN mspi = n("mspi", "dmap.supportspersistentids", BYTE);
    static final BlockDefN msma = n("msma", "dmap.speakermachineaddress", LONG);
    static final BlockDefN mslr = n("mslr", "dmap.loginrequired", BYTE);
    static final BlockDefN msix = n("msix", "dmap.supportsindex", BYTE);
    static final BlockDefN mshi = n("mshi", "dmap.sortingheaderindex", INT);
    static final BlockDefN mshc = n("mshc", "dmap.sortingheaderchar", SHORT);
    static final BlockDefN mshn = n("mshn", "dmap.sortingheadernumber", INT);
    static final BlockDefN msex = n("msex", "dmap.supportsextensions", BYTE);
    static final BlockDefN msed = n("msed", "dmap.supportsedit", BYTE);
    static final BlockDefN msdc = n("msdc", "dmap.databasescount", INT);
    static final BlockDefN msbr = n("msbr", "dmap.supportsbrowse", BYTE);
    static final BlockDefN msau = n("msau", "dmap.authenticationmethod", BYTE);
    static final BlockDefN msas = n("msas", "dmap.authenticationschemes", INT);
    static final BlockDefN msal = n("msal", "dmap.supportsautologout", BYTE);
    static final BlockDefN mpro = n("mpro", "dmap.protocolversion", VERSION);
    /**
     * A string code with a field: dmap.itemname is answered with the track's Title, and a track
     * without a title yields no block.
     */
    static final BlockDefS minm = s("minm", "dmap.itemname", Field.Title);
    /**
     * String codes without a field go out only through create or createString, where a null value
     * becomes an empty string.
     */
    static final BlockDefS mcna = s("mcna", "dmap.contentcodesname");

    // daap
    static final BlockDefL avdb = l("avdb", "daap.serverdatabases");
    static final BlockDefL adbs = l("adbs", "daap.databasesongs");
    static final BlockDefL aply = l("aply", "daap.databaseplaylists");
    static final BlockDefL apso = l("apso", "daap.playlistsongs");
    static final BlockDefL abro = l("abro", "daap.databasebrowse");
    static final BlockDefL abal = l("abal", "daap.browsealbumlisting");
    static final BlockDefL abar = l("abar", "daap.browseartistlisting");
    static final BlockDefL abgn = l("abgn", "daap.browsegenrelisting");
    static final BlockDefL abcp = l("abcp", "daap.browsecomposerlisting");
    static final BlockDefL agal = l("agal", "daap.albumgrouping");
    static final BlockDefN apro = n("apro", "daap.protocolversion", VERSION);
    static final BlockDefN ated = n("ated", "daap.supportsextradata", SHORT);
    static final BlockDefN abpl = n("abpl", "daap.baseplaylist", BYTE);
    /**
     * The track value is converted to long by getFieldAsBlock and then written in the 8 bytes of
     * this LONG code.
     */
    static final BlockDefN asai = n("asai", "daap.songalbumid", LONG, DaapField.AlbumId);
    static final BlockDefN asyr = n("asyr", "daap.songyear", SHORT, Field.Year);
    static final BlockDefN astn = n("astn", "daap.songtracknumber", SHORT, Field.Track);
    static final BlockDefN astc = n("astc", "daap.songtrackcount", SHORT, Field.NumTracks);
    static final BlockDefN asdn = n("asdn", "daap.songdiscnumber", SHORT, Field.Disc);
    static final BlockDefN asdc = n("asdc", "daap.songdisccount", SHORT, Field.NumDiscs);
    /**
     * A Boolean Compilation value goes out as 1 or 0 in this one-byte code.
     */
    static final BlockDefN asco = n("asco", "daap.songcompilation", BYTE, Field.Compilation);
    static final BlockDefN astm = n("astm", "daap.songtime", INT, Field.Duration);
    static final BlockDefN asbr = n("asbr", "daap.songbitrate", SHORT, Field.BitRate);
    static final BlockDefN assr = n("assr", "daap.songsamplerate", INT, Field.SampleRate);
    static final BlockDefN assz = n("assz", "daap.songsize", INT, Field.FileSize);
    /**
     * Date fields share the 4-byte width, holding the field's number as converted by
     * getFieldAsBlock.
     */
    static final BlockDefN asda = n("asda", "daap.songdateadded", DATE, Field.Added);
    static final BlockDefN asdm = n("asdm", "daap.songdatemodified", DATE, Field.LastModified);
    static final BlockDefN asbt = n("asbt", "daap.songbeatsperminute", SHORT, Field.BPM);
    static final BlockDefN asdk = n("asdk", "daap.songdatakind", BYTE, DaapField.SongDataKind);
    /**
     * The album artist is read from DaapField.GroupArtist, a separate field from the Field.Artist
     * behind asar.
     */
    static final BlockDefS asaa = s("asaa", "daap.songalbumartist", DaapField.GroupArtist);
    static final BlockDefS asar = s("asar", "daap.songartist", Field.Artist);
    static final BlockDefS asal = s("asal", "daap.songalbum", Field.Album);
    static final BlockDefS asgn = s("asgn", "daap.songgenre", Field.Genre);
    static final BlockDefS ascp = s("ascp", "daap.songcomposer", Field.Composer);
    static final BlockDefS ascm = s("ascm", "daap.songcomment", Field.Comment);
    static final BlockDefS asfm = s("asfm", "daap.songformat", Field.Type);
    static final BlockDefS asdt = s("asdt", "daap.songdescription", DaapField.MediaDescription);

    // com.apple.itunes
    static final BlockDefN aeSP = n("aeSP", "com.apple.itunes.smart-playlist", BYTE);
    static final BlockDefN aePS = n("aePS", "com.apple.itunes.special-playlist", BYTE);
    /**
     * The only code in this group with a field, so the only one from it that getAllMeta reports.
     */
    static final BlockDefN aeMK = n("aeMK", "com.apple.itunes.mediakind", BYTE, DaapField.MediaKind);

    // dacp and dmcp
    static final BlockDefL caci = l("caci", "dacp.controlint");
    static final BlockDefL cacr = l("cacr", "dacp.cue");
    static final BlockDefL casp = l("casp", "dacp.speakers");
    static final BlockDefL cmgt = l("cmgt", "dmcp.getpropertyresponse");
    static final BlockDefL cmst = l("cmst", "dmcp.playstatus");
    static final BlockDefL cmpa = l("cmpa", "dmcp.pairinganswer");
    /**
     * None of the dacp and dmcp codes carry a field, so getFieldAsBlock returns null for their
     * long names; they are used through their constants, getFromDescription or read.
     */
    static final BlockDefN caia = n("caia", "dacp.isactive", BYTE);
    static final BlockDefN cass = n("cass", "dacp.cass", BYTE);
    static final BlockDefN casu = n("casu", "dacp.casu", BYTE);
    static final BlockDefN cast = n("cast", "dacp.tracklength", INT);
    static final BlockDefN caps = n("caps", "dacp.playerstate", BYTE);
    static final BlockDefN cash = n("cash", "dacp.shufflestate", BYTE);
    static final BlockDefN carp = n("carp", "dacp.repeatstate", BYTE);
    static final BlockDefN cavc = n("cavc", "dacp.volumecontrollable", BYTE);
    static final BlockDefN caas = n("caas", "dacp.availableshufflestates", INT);
    static final BlockDefN caar = n("caar", "dacp.availablerepeatstates", INT);
    static final BlockDefN cant = n("cant", "dacp.playingtime", INT);
    static final BlockDefN cmik = n("cmik", "dmcp.cmik", BYTE);
    static final BlockDefN cmsp = n("cmsp", "dmcp.cmsp", BYTE);
    static final BlockDefN cmsv = n("cmsv", "dmcp.cmsv", BYTE);
    static final BlockDefN cmmk = n("cmmk", "dmcp.mediakind", INT);
    static final BlockDefN cmsr = n("cmsr", "dmcp.serverrevision", INT);
    static final BlockDefN cmvo = n("cmvo", "dmcp.volume", INT);
    static final BlockDefN cmpg = n("cmpg", "dmcp.pairingguid", LONG);
    static final BlockDefS canp = s("canp", "dacp.nowplaying");
    static final BlockDefS cann = s("cann", "dacp.nowplayingname");
    static final BlockDefS cana = s("cana", "dacp.nowplayingartist");
    static final BlockDefS canl = s("canl", "dacp.nowplayingalbum");
    static final BlockDefS cang = s("cang", "dacp.nowplayinggenre");
    static final BlockDefS cmnm = s("cmnm", "dmcp.devicename");
    static final BlockDefS cmty = s("cmty", "dmcp.devicetype");

    static ListBlock create(BlockDefL def) {
        ListBlock block = new ListBlock();
        // Only the code is set here; whatever the list holds is added by the caller.
        block.setCode(def.getCode());
        return block;
    }

    static Block create(BlockDefN def, long value) {
        // The width follows the code's type: mimc (INT) gives a 4-byte block and mper (LONG) an
        // 8-byte one for the same value.
        NumberBlock block = new NumberBlock(def.getWidth(), value);
        block.setCode(def.getCode());
        return block;
    }

    /** A null string is sent as an empty one. */
    static Block create(BlockDefS def, String value) {
        return createString(def, value);
    }

    static Block create(BlockDefS def, byte[] value) {
        StringBlock block = new StringBlock();
        block.setCode(def.getCode());
        // The bytes go in as given, without the null-to-empty rule of the String overload.
        block.set(value);
        return block;
    }

    /** A string block under any code. */
    static Block createString(BlockDef def, String value) {
        // Takes the base type so getFieldAsBlock can reuse it with a BlockDef; the code alone is
        // copied into the block and its type is not checked.
        StringBlock block = new StringBlock();
        block.setCode(def.getCode());
        block.set(value == null ? "" : value);
        return block;
    }

    /** The four characters of a code. */
    static String codeToName(int code) {
        // Reverses the packing of the BlockDef constructor: 0x6d696e6d gives back minm.
        char[] c = { (char)((code >> 24) & 0xff), (char)((code >> 16) & 0xff), (char)((code >> 8) & 0xff), (char)(code & 0xff) };
        return new String(c);
    }

    static List<BlockDef> getContentCodes() {
        // Callers get the codes in registration order, which is declaration order above, and
        // cannot change the list.
        return Collections.unmodifiableList(all);
    }

    static BlockDef getFromDescription(String description) {
        return descriptions.get(description);
    }

    /**
     * The field of a track as the block of the code with that long name, or null for an unknown
     * name, a code without a field, or a track without the value.
     */
    static Block getFieldAsBlock(String description, Track track) {
        BlockDef def = descriptions.get(description);
        if (def == null || def.getField() == null) {
            return null;
        }
        Object value = track.get(def.getField());
        if (value == null) {
            return null;
        }
        // String codes send the value's toString whatever the field's Java type.
        if (def instanceof BlockDefS) {
            return createString(def, value.toString());
        }
        // Booleans become 1 or 0, Float and Double are rounded (2.5 gives 3, 2.4 gives 2), and any
        // other value is cast to Number and converted with longValue.
        long number = value instanceof Boolean ? (((Boolean)value).booleanValue() ? 1 : 0)
            : value instanceof Float || value instanceof Double ? Math.round(((Number)value).doubleValue()) : ((Number)value).longValue();
        return create((BlockDefN)def, number);
    }

    /** The long names of the codes that carry a field. */
    static String[] getAllMeta() {
        // Walks the codes in registration order and keeps those with a field, such as dmap.itemid,
        // dmap.itemname and daap.songyear, never a list code.
        List<String> meta = new ArrayList<String>();
        for (BlockDef def : all) {
            if (def.getField() != null) {
                meta.add(def.getDescription());
            }
        }
        return meta.toArray(new String[0]);
    }

    /** Read one block, and the blocks it contains, by the types of their codes. */
    static Block read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // DataInputStream reads the code and the payload length as big-endian 4-byte ints ahead of
        // the payload.
        int code = data.readInt();
        int length = data.readInt();
        // A code that was never registered gives a null def and falls to the StringBlock branch
        // below.
        BlockDef def = codes.get(code);
        // A number block takes its width from the length on the wire, not from the registered
        // type.
        Block block = def instanceof BlockDefL ? new ListBlock() : def instanceof BlockDefN ? new NumberBlock(length, 0) : new StringBlock();
        block.setCode(code);
        block.read(data, length);
        return block;
    }
}

package org.alreto.daap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.alreto.db.Database;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.Track;
import org.alreto.main.AlreTo;
import org.alreto.main.ServiceContextImpl;
import org.alreto.player.Player;
import org.alreto.speaker.Speaker;
import org.alreto.stubs.remote.Remote;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DaapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AlreTo alreto;
    DaapServer daap;
    int port;

    /** Starts a library of three tracks, shared by DAAP with the given extra lines. */
    void start(String daapconf, String more) throws Exception {
        File root = folder.newFolder("music");
        for (String name : new String[] { "quiet.mp3", "loud.mp3", "tagged.mp3" }) {
            try (InputStream in = DaapTest.class.getResourceAsStream("/mp3/" + name)) {
                Files.copy(in, new File(root, name).toPath());
            }
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File conf = folder.newFile("a.conf");
        Files.write(conf.toPath(), ("name = Test Library\nroot = " + root + "\n"
            + "[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = " + folder.newFolder("lib") + "\n"
            + "[scanner]\nclass = org.alreto.scanner.Scanner\n"
            + "[auth]\nclass = org.alreto.auth.spi.simple.AuthImpl\nauthorizer.daap.filter = service = \"daap\" and ip = \"127.0.0.1\"\nauthorizer.daap.allow = *\n"
            + "[web]\nclass = org.alreto.web.spi.simple.SimpleServer\nport = " + port + "\n"
            + more
            + "[daap]\nclass = org.alreto.daap.DaapServer\nport = " + port + "\n" + daapconf + "\n").getBytes());
        alreto = new AlreTo();
        alreto.loadConfiguration(conf);
        daap = alreto.contexts.get(0).getService(DaapServer.class);
        final Database db = daap.getDatabase();
        for (int i = 0; i < 100 && db.getTracks("+album", null).size() < 3; i++) Thread.sleep(50);
    }

    @After
    public void tearDown() {
        if (alreto != null) alreto.quit();
    }

    HttpURLConnection open(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setReadTimeout(10000);
        return con;
    }

    /** Gets a DMAP reply. */
    ListBlock get(String path) throws IOException {
        HttpURLConnection con = open(path);
        assertEquals(path, 200, con.getResponseCode());
        assertEquals("application/x-dmap-tagged", con.getContentType());
        return (ListBlock)Blocks.read(con.getInputStream());
    }

    int status(String path) throws IOException {
        return open(path).getResponseCode();
    }

    static Block find(ListBlock list, Blocks.BlockDef def) {
        for (Block block : list.getBlocks()) {
            if (block.getCode() == def.getCode()) return block;
        }
        return null;
    }

    static long number(ListBlock list, Blocks.BlockDefN def) {
        return ((NumberBlock)find(list, def)).get();
    }

    int login() throws IOException {
        return (int)number(get("/login"), Blocks.mlid);
    }

    @Test
    public void serverInfoLoginUpdateLogout() throws Exception {
        start("", "");
        ListBlock msrv = get("/server-info");
        assertEquals(200, number(msrv, Blocks.mstt));
        assertEquals("Test Library", ((StringBlock)find(msrv, Blocks.minm)).get());
        assertNull(find(msrv, Blocks.msau));
        ListBlock mccr = get("/content-codes");
        assertEquals(Blocks.getContentCodes().size(), mccr.size() - 1);
        assertTrue(mccr.dump().contains("mdcl{mcnm=1836282996, mcna=\"dmap.status\", mcty=5}"));
        int session = login();
        assertEquals(3, number(get("/update?session-id=" + session + "&revision-number=1"), Blocks.musr));
        assertEquals(204, status("/logout?session-id=" + session));
        assertEquals(503, status("/databases?session-id=" + session));
        assertEquals(503, status("/databases"));
    }

    @Test
    public void databasesItemsContainersBrowseGroupsArtwork() throws Exception {
        start("", "");
        // an album whose id needs all 63 bits
        Track quiet = daap.getDatabase().getTracks("+title", "quiet").get(0);
        FieldMap changes = new FieldMap();
        changes.put(Field.Album, "Quiet");
        changes.put(Field.Artist, "Test Artist");
        daap.getDatabase().updateTrack(quiet.getIndex(), changes);
        daap.getDatabase().commit();
        String s = "?session-id=" + login();
        assertEquals(3, number((ListBlock)((ListBlock)find(get("/databases" + s), Blocks.mlcl)).getBlocks().get(0), Blocks.mimc));
        ListBlock adbs = get("/databases/1/items" + s + "&meta=dmap.itemid,dmap.itemname,daap.songartist,daap.songtime,daap.songalbumid");
        assertEquals(3, number(adbs, Blocks.mrco));
        String items = adbs.dump();
        assertTrue(items, items.contains("mlit{miid=1, minm=\"") && items.contains("minm=\"Sine Song\", asar=\"Test Artist\", astm="));
        String all = get("/databases/1/items" + s + "&meta=all").dump();
        assertTrue(all, all.contains("mikd=2") && all.contains("asal=\"Test Album\"") && all.contains("asyr=1999") && all.contains("asfm=\"mp3\""));
        ListBlock aply = get("/databases/1/containers" + s);
        assertEquals(2, number(aply, Blocks.mrco));
        assertTrue(aply.dump(), aply.dump().contains("minm=\"Test Library\", abpl=1"));
        assertEquals(3, number(get("/databases/1/containers/2/items" + s + "&meta=dmap.itemid"), Blocks.mrco));
        HttpURLConnection browse = open("/databases/1/browse/artists" + s + "&filter='daap.songartist:Test*'");
        String reply = new String(browse.getInputStream().readAllBytes(), "ISO-8859-1");
        assertTrue(reply, reply.endsWith("abar\0\0\0\u0013mlit\0\0\0\u000bTest Artist"));
        // no filter, and loud.mp3 has no artist
        reply = new String(open("/databases/1/browse/artists" + s).getInputStream().readAllBytes(), "ISO-8859-1");
        assertTrue(reply, reply.endsWith("mrco\0\0\0\u0004\0\0\0\u0001abar\0\0\0\u0013mlit\0\0\0\u000bTest Artist"));
        String groups = get("/databases/1/groups" + s + "&meta=dmap.itemname&type=music&group-type=albums&sort=album&include-sort-headers=1&query='daap.songalbumid!:0'").dump();
        assertTrue(groups, groups.contains("minm=\"Test Album\", asaa=\"Test Artist\", mimc=1"));
        assertTrue(groups, groups.endsWith("mshl{mlit{mshc=81, mshi=0, mshn=1}, mlit{mshc=84, mshi=1, mshn=1}}}"));
        assertTrue(get("/databases/1/groups" + s + "&meta=dmap.itemname&group-type=albums").dump().contains("minm=\"Quiet\""));
        int group = Integer.parseInt(groups.replaceAll("(?s).*miid=(\\d+), mper=\\d+, minm=\"Test Album\".*", "$1"));
        String quietalbum = groups.replaceAll("(?s).*mper=(\\d+), minm=\"Quiet\".*", "$1");
        assertTrue(items, items.contains("asai=" + quietalbum + "}"));
        Track tagged = daap.getDatabase().getTracks("+title", "sine").get(0);
        HttpURLConnection con = open("/databases/1/items/" + tagged.getIndex() + "/extra_data/artwork" + s + "&mw=20&mh=20");
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("image/"));
        assertEquals(200, status("/databases/1/groups/" + group + "/extra_data/artwork" + s + "&mw=20&mh=20&group-type=albums"));
    }

    @Test
    public void streaming() throws Exception {
        start("", "");
        String s = "?session-id=" + login();
        Track tagged = daap.getDatabase().getTracks("+title", "sine").get(0);
        byte[] file = Files.readAllBytes(tagged.getFile().toPath());
        HttpURLConnection con = open("/databases/1/items/" + tagged.getIndex() + ".mp3" + s);
        con.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, con.getResponseCode());
        assertTrue(Arrays.equals(Arrays.copyOfRange(file, 100, 200), con.getInputStream().readAllBytes()));
        assertEquals("bytes 100-199/" + file.length, con.getHeaderField("Content-Range"));
        // the same kept-alive connection, without Range
        con = open("/databases/1/items/" + tagged.getIndex() + ".mp3" + s);
        assertEquals(200, con.getResponseCode());
        assertEquals("audio/mpeg", con.getContentType());
        assertTrue(Arrays.equals(file, con.getInputStream().readAllBytes()));
        assertNull(con.getHeaderField("Content-Range"));
    }

    @Test
    public void editPlaylists() throws Exception {
        start("", "");
        String s = "?session-id=" + login();
        int id = (int)number(get("/databases/1/edit" + s + "&action=add&edit-params='dmap.itemname:Mine'"), Blocks.miid);
        assertTrue(daap.getDatabase().getPlaylists().contains("Mine"));
        String added = get("/databases/1/containers/" + id + "/edit" + s + "&action=add&edit-params='daap.songartist:Test*','dmap.itemname:loud*'").dump();
        assertTrue(added, added.contains("mlit{mcti=1, mcti=2}"));
        Track first = daap.getDatabase().getPlaylist("Mine").getTracks().get(0);
        assertEquals(204, status("/databases/1/containers/" + id + "/edit" + s + "&action=move&edit-params='edit-param.move-pair:1,2'"));
        assertEquals(204, status("/databases/1/containers/" + id + "/edit" + s + "&action=save"));
        assertEquals(first, daap.getDatabase().getPlaylist("Mine").getTracks().get(1));
        // a pending move, then a remove, then a save by the persistent id
        assertEquals(204, status("/databases/1/containers/" + id + "/edit" + s + "&action=move&edit-params='edit-param.move-pair:2,0'"));
        assertEquals(204, status("/databases/1/containers/" + id + "/edit" + s + "&action=remove&edit-params='dmap.containeritemid:1'"));
        String mine = get("/databases/1/containers" + s).dump().replaceAll("(?s).*mper=(\\d+), minm=\"Mine\".*", "$1");
        assertEquals(204, status("/databases/1/containers/" + mine + "/edit" + s + "&action=save"));
        assertEquals(1, daap.getDatabase().getPlaylist("Mine").size());
        String items = get("/databases/1/containers/" + id + "/items" + s + "&meta=dmap.itemid").dump();
        assertTrue(items, items.contains("mrco=1") && items.endsWith(", mcti=2}}}"));
        assertEquals(204, status("/databases/1/edit" + s + "&action=del&edit-params='dmap.itemid:" + id + "'"));
        assertTrue(!daap.getDatabase().getPlaylists().contains("Mine"));
    }

    @Test
    public void passwordAndSharing() throws Exception {
        start("password = secret\nsharing = false", "");
        assertEquals(2, number(get("/server-info"), Blocks.msau));
        assertEquals(401, status("/login"));
        HttpURLConnection con = open("/login");
        con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("x:secret".getBytes()));
        assertEquals(200, con.getResponseCode());
        try {
            assertTrue(status("/content-codes") != 200);
        } catch (IOException expected) {
        }
    }

    @Test
    public void updateWaitsForChange() throws Exception {
        start("", "");
        final String s = "?session-id=" + login();
        final int revision = daap.getUpdateRevision().getRevision();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<ListBlock> update = executor.submit(new Callable<ListBlock>() {
            public ListBlock call() throws Exception {
                return get("/update" + s + "&revision-number=" + revision);
            }
        });
        Thread.sleep(300);
        assertTrue(!update.isDone());
        daap.getDatabase().putPlaylist("New", daap.getDatabase().createManualPlaylist());
        assertTrue(number(update.get(5, TimeUnit.SECONDS), Blocks.musr) > revision);
        executor.shutdown();
    }

    @Test
    public void blocksWireFormat() throws Exception {
        ListBlock list = Blocks.create(Blocks.mlit);
        list.add(Blocks.create(Blocks.muty, -1));
        list.add(Blocks.create(Blocks.mcty, 0x1234));
        list.add(Blocks.create(Blocks.mstt, 200));
        list.add(Blocks.create(Blocks.mper, -2));
        list.add(Blocks.create(Blocks.minm, (String)null));
        list.add(Blocks.create(Blocks.cann, "é"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        list.write(out);
        byte[] expected = { 'm', 'l', 'i', 't', 0, 0, 0, 65,
            'm', 'u', 't', 'y', 0, 0, 0, 1, -1,
            'm', 'c', 't', 'y', 0, 0, 0, 2, 0x12, 0x34,
            'm', 's', 't', 't', 0, 0, 0, 4, 0, 0, 0, (byte)200,
            'm', 'p', 'e', 'r', 0, 0, 0, 8, -1, -1, -1, -1, -1, -1, -1, -2,
            'm', 'i', 'n', 'm', 0, 0, 0, 0,
            'c', 'a', 'n', 'n', 0, 0, 0, 2, (byte)0xc3, (byte)0xa9 };
        assertTrue(Arrays.toString(out.toByteArray()), Arrays.equals(expected, out.toByteArray()));
        assertEquals(list.dump(), Blocks.read(new ByteArrayInputStream(expected)).dump());
        assertEquals(4, Blocks.create(Blocks.mstc, 1).length());
        assertEquals(4, Blocks.create(Blocks.mpro, 1).length());
        assertEquals("abcd", Blocks.codeToName(0x61626364));
        assertNull(Blocks.getFromDescription("dmap.nothing"));
        assertTrue(Blocks.getFromDescription("dacp.playingtime") instanceof Blocks.BlockDefN);
        assertTrue(Arrays.asList(Blocks.getAllMeta()).contains("daap.songalbumid"));
    }

    @Test
    public void filterToSmartPlaylist() throws Exception {
        start("", "");
        Database db = daap.getDatabase();
        assertEquals("(Artist=~\"Test.*\" or Title=\"loud.mp3\") and Year>\"1990\" and Compilation!=\"1\"",
            DaapPlaylist.getSmartPlaylist("('daap.songartist:Test*','dmap.itemname:loud.mp3')+'daap.songyear+1990' 'daap.songcompilation!:1'", db).getQuery());
        assertEquals(1, DaapPlaylist.getSmartPlaylist("'daap.songartist:Test*'", db).getTracks().size());
        Block block = Blocks.getFieldAsBlock("daap.songartist", daap.getDatabase().getTracks("+title", "sine").get(0));
        assertEquals("asar=\"Test Artist\"", block.toString());
        Track loud = db.getTracks("+title", "loud").get(0);
        assertNull(Blocks.getFieldAsBlock("daap.songartist", loud));
        assertNull(Blocks.getFieldAsBlock("dmap.status", loud));
        assertEquals(2, ((NumberBlock)Blocks.getFieldAsBlock("dmap.itemkind", loud)).get());
        assertEquals(loud.get(Field.Duration).longValue(), ((NumberBlock)Blocks.getFieldAsBlock("daap.songtime", loud)).get());
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    static void waitForTouchables(final JmDNS client, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return client.list("_touch-able._tcp.local.", 1000).length == count;
            }
        });
    }

    /** Zeroconf on the loopback interface needs its MULTICAST flag, which .ci/run sets. */
    @Test
    public void pairAndControl() throws Exception {
        Assume.assumeTrue("loopback multicast", java.net.NetworkInterface.getByName("lo").supportsMulticast());
        start("[player]\nclass = org.alreto.player.spi.PlayerImpl\nspeakers = dummy\n",
            "[zeroconf]\nclass = org.alreto.zeroconf.ZeroConf\naddress = 127.0.0.1\n"
            + "[dummy]\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Dummy\nuid = 7\n"
            + "[other]\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Other\nuid = 8\n");
        final Player player = alreto.contexts.get(0).getService(Player.class);
        JmDNS client = JmDNS.create(InetAddress.getByName("127.0.0.1"), "client");
        Remote remote = new Remote("Phone", "1234", InetAddress.getByName("127.0.0.1"));
        remote.start();
        try {
            ServiceInfo[] shared = client.list("_daap._tcp.local.", 10000);
            assertEquals(1, shared.length);
            assertEquals("Test Library", shared[0].getPropertyString("Machine Name"));
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return daap.getRemoteManager().getPendingRemotes().contains("Phone");
                }
            });
            try {
                daap.addRemote("Phone", player, "0000");
                throw new AssertionError("paired with a wrong PIN");
            } catch (IllegalArgumentException expected) {
            }
            assertFalse(daap.getRemoteManager().hasRemotes(player));
            daap.addRemote("Phone", player, "1234");
            assertTrue(daap.getRemoteManager().hasRemotes(player));
            assertTrue(daap.getRemoteManager().getPendingRemotes().isEmpty());
            final String s = "?session-id=" + remote.getSession(20000);
            assertEquals(1, client.list("_touch-able._tcp.local.", 10000).length);
            assertNull(daap.getRemoteManager().getPlayer("0x1"));

            assertEquals(1, number((ListBlock)((ListBlock)find(get("/ctrl-int" + s), Blocks.mlcl)).getBlocks().get(0), Blocks.miid));
            String props = "&properties=dmcp.volume,dacp.playerstate,dacp.shufflestate,dacp.repeatstate";
            assertEquals("cmgt{mstt=200, cmvo=100, caps=2, cash=0, carp=0}", get("/ctrl-int/1/getproperty" + s + props).dump());
            assertEquals(204, status("/ctrl-int/1/setproperty" + s + "&dmcp.volume=40&dacp.shufflestate=1&dacp.repeatstate=2"));
            assertEquals(40, player.getVolume());
            assertTrue(player.getShuffle());
            assertEquals(2, player.getRepeat());

            ListBlock cacr = get("/ctrl-int/1/cue" + s + "&command=play&query='daap.songartist:Test*'&sort=album&index=0");
            assertEquals(200, number(cacr, Blocks.mstt));
            assertEquals("Sine Song", player.getCurrentTrack().get(org.alreto.db.Field.Title));
            String status = get("/ctrl-int/1/getproperty" + s + "&properties=dacp.playerstate,dacp.nowplaying,dacp.playingtime").dump();
            assertTrue(status, status.startsWith("cmgt{mstt=200, caps=4, canp=") && status.contains("cann=\"Sine Song\", cana=\"Test Artist\""));

            final int revision = (int)number(get("/ctrl-int/1/getproperty" + s + "&properties=dmcp.serverrevision"), Blocks.cmsr);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<ListBlock> update = executor.submit(new Callable<ListBlock>() {
                public ListBlock call() throws Exception {
                    return get("/ctrl-int/1/playstatusupdate" + s + "&revision-number=" + revision);
                }
            });
            Thread.sleep(200);
            assertEquals(204, status("/ctrl-int/1/playpause" + s));
            assertTrue(player.isPaused());
            assertEquals(3, number(update.get(5, TimeUnit.SECONDS), Blocks.caps));
            executor.shutdown();
            assertEquals(204, status("/ctrl-int/1/pause" + s));
            assertTrue(player.isPaused());
            assertEquals(204, status("/ctrl-int/1/playpause" + s));
            assertFalse(player.isPaused());

            assertEquals(200, number(get("/ctrl-int/1/cue" + s + "&command=clear"), Blocks.mstt));
            assertEquals(0, player.getPlaylist().size());
            long music = number((ListBlock)((ListBlock)find(get("/databases/1/containers" + s), Blocks.mlcl)).getBlocks().get(1), Blocks.mper);
            assertEquals(204, status("/ctrl-int/1/playspec" + s + "&container-spec='dmap.persistentid:0x" + Long.toHexString(music) + "'&container-item-spec='dmap.containeritemid:2'"));
            assertEquals(3, player.getPlaylist().size());
            assertEquals(1, player.getCurrentTrackIndex());
            assertEquals(204, status("/ctrl-int/1/nextitem" + s));
            assertEquals(2, player.getCurrentTrackIndex());
            assertEquals(204, status("/ctrl-int/1/previtem" + s));
            assertEquals(1, player.getCurrentTrackIndex());

            String speakers = get("/ctrl-int/1/getspeakers" + s).dump();
            assertTrue(speakers, speakers.contains("mdcl{minm=\"Dummy\", msma=7, caia=1}") && speakers.contains("mdcl{minm=\"Other\", msma=8}"));
            assertEquals(204, status("/ctrl-int/1/setspeakers" + s + "&speaker-id=0x8"));
            assertEquals(1, player.getSpeakers().size());
            assertEquals("Other", ((Speaker)player.getSpeakers().iterator().next()).getDisplayName());

            player.setCurrentTrackIndex(player.getPlaylist().getTracks().indexOf(daap.getDatabase().getTracks("+title", "sine").get(0)));
            HttpURLConnection art = open("/ctrl-int/1/nowplayingartwork" + s + "&mw=20&mh=20");
            assertEquals(200, art.getResponseCode());
            assertTrue(art.getContentType().startsWith("image/"));

            // a stopped player, though paired, is no longer announced; nor is any, once DAAP stops
            ((ServiceContextImpl)player.getContext()).stop();
            waitForTouchables(client, 0);
            ((ServiceContextImpl)player.getContext()).start();
            waitForTouchables(client, 1);
            ((ServiceContextImpl)daap.getContext()).stop();
            waitForTouchables(client, 0);
        } finally {
            remote.stop();
            client.close();
        }
    }
}

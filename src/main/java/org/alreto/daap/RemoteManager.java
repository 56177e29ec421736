/*
 * Tracks Remote apps found by zeroconf browsing and pairs them with players. Browsing adds each
 * announced Remote to a pending map keyed by its DvNm name. addRemote calls that Remote over HTTP
 * with a pairing code made from its Pair value and the PIN, and records the guid it returns
 * against the player. getPlayer later resolves a guid to its player. Each pairing change calls the
 * registrar, which must be set before pairing or unpairing.
 */
package org.alreto.daap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alreto.core.ServiceContext;
import org.alreto.player.Player;
import org.alreto.zeroconf.ZCService;
import org.alreto.zeroconf.ZeroConf;

/**
 * Pairs Remote apps with players. The Remotes that announce themselves as "_touch-remote._tcp"
 * are pending until one is paired, by name and by the PIN it shows; a paired Remote logs in
 * with its guid, which gives its player.
 */
class RemoteManager implements ZeroConf.Browser {
    private final ServiceContext context;
    private ServiceRegistrar registrar;
    /**
     * If a Remote is announced again under the same name, the new entry replaces the earlier one.
     */
    private final Map<String, ZCService> pending = new ConcurrentHashMap<String, ZCService>();
    /**
     * guids maps guid to player and names maps name to guid, so removeRemote can drop both sides
     * of a pairing.
     */
    private final Map<Long, Player> guids = new ConcurrentHashMap<Long, Player>();
    private final Map<String, Long> names = new ConcurrentHashMap<String, Long>();
    /**
     * Volatile so that the browse callback sees a cancel at once; after a cancel, no Remote is
     * added to pending.
     */
    private volatile boolean cancelled;

    RemoteManager(ServiceContext context) {
        this.context = context;
    }

    void setServiceRegistrar(ServiceRegistrar registrar) {
        this.registrar = registrar;
    }

    void start() {
        ZeroConf zeroconf = context.getService(ZeroConf.class);
        // Without a ZeroConf service no Remote is ever found, so nothing can be paired.
        if (zeroconf != null) {
            zeroconf.browse("_touch-remote._tcp", this);
        }
    }

    void cancel() {
        cancelled = true;
        pending.clear();
    }

    public void serviceAdded(ZCService service) {
        String name = service.getProperty("DvNm");
        if (!cancelled && name != null) {
            context.debug("Remote \"" + name + "\" found at " + service.getAddress() + ":" + service.getPort());
            pending.put(name, service);
        }
    }

    public void serviceRemoved(ZCService service) {
        for (Iterator<ZCService> i = pending.values().iterator(); i.hasNext();) {
            // Matched by service name, because pending is keyed by DvNm and not by the service
            // name.
            if (i.next().getName().equals(service.getName())) {
                i.remove();
            }
        }
    }

    /** The names of the Remotes found and not paired. */
    Collection<String> getPendingRemotes() {
        List<String> out = new ArrayList<String>(pending.keySet());
        // Paired Remotes stay in pending, so they are filtered out here.
        out.removeAll(names.keySet());
        return out;
    }

    /**
     * Pairs the named Remote with a player: the Remote answers /pair with its guid when the
     * pairing code made from its Pair value and the PIN is right.
     */
    void addRemote(String name, Player player, String pin) {
        ZCService remote = pending.get(name);
        if (remote == null) {
            throw new IllegalArgumentException("No Remote \"" + name + "\"");
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(remote.getProperty("Pair").getBytes("ISO-8859-1"));
            for (int i = 0; i < pin.length(); i++) {
                // Each PIN character adds its low byte and then a zero, so the PIN "1234" adds
                // eight bytes after the Pair value.
                md5.update(new byte[] { (byte)pin.charAt(i), 0 });
            }
            StringBuilder code = new StringBuilder();
            for (byte b : md5.digest()) {
                code.append(String.format("%02X", b & 0xff));
            }
            String servicename = ServiceRegistrar.hex(DaapServer.getUniqueID(player));
            URL url = new URL("http", remote.getAddress().getHostAddress(), remote.getPort(),
                "/pair?pairingcode=" + code + "&servicename=" + URLEncoder.encode(servicename, "UTF-8"));
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            if (con.getResponseCode() != 200) {
                throw new IllegalArgumentException("Remote \"" + name + "\" refused pairing: " + con.getResponseCode());
            }
            InputStream in = con.getInputStream();
            ListBlock cmpa = (ListBlock)Blocks.read(in);
            in.close();
            for (Block block : cmpa.getBlocks()) {
                // The reply is a list block whose cmpg child carries the guid as a number.
                if (block.getCode() == Blocks.cmpg.getCode()) {
                    long guid = ((NumberBlock)block).get();
                    guids.put(guid, player);
                    names.put(name, guid);
                    context.info("Paired Remote \"" + name + "\" with " + player.getDisplayName());
                    registrar.update();
                    return;
                }
            }
            // This is inside the try, so the catch below wraps it in an IllegalStateException like
            // any other I/O failure.
            throw new IOException("No guid from Remote \"" + name + "\"");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            // Unchecked errors, such as the IllegalArgumentException for a refusal, pass through
            // unchanged; checked ones are wrapped.
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            throw new IllegalStateException(e);
        }
    }

    void removeRemote(String name, Player player) {
        Long guid = names.get(name);
        // Unpairs only when the name's guid is bound to this very player.
        if (guid != null && guids.get(guid) == player) {
            guids.remove(guid);
            names.remove(name);
            registrar.update();
        }
    }

    /** The player paired with a Remote's guid, such as "0x00000000000004D2", or null. */
    Player getPlayer(String guid) {
        if (guid == null) {
            return null;
        }
        try {
            // The guid is parsed as unsigned hex, so "0x00000000000004D2" gives 1234. A 16-digit
            // guid with the top bit set maps to the same negative long that the reply's number
            // held. A malformed guid gives null.
            return guids.get(Long.parseUnsignedLong(guid.startsWith("0x") || guid.startsWith("0X") ? guid.substring(2) : guid, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean hasRemotes(Player player) {
        return guids.containsValue(player);
    }
}

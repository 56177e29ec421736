package org.alreto.stubs.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the Remote app on a phone, for machines without one. Started with a name and a
 * PIN, it announces itself as "_touch-remote._tcp" with its name and a random Pair value. A
 * server that pairs with it sends /pair with a code made from that Pair value and the PIN; only
 * when the code matches does it answer, with its guid. It then looks for the "_touch-able._tcp"
 * service the server named and logs in to it with that guid.
 *
 * Usage: java org.alreto.stubs.remote.Remote NAME PIN [ADDRESS]
 */
public class Remote {

    private final String name;
    private final String pin;
    private final InetAddress address;
    private final long guid;
    private final String pair;
    private JmDNS jmdns;
    private HttpServer server;
    private int session;

    public Remote(String name, String pin, InetAddress address) {
        this.name = name;
        this.pin = pin;
        this.address = address;
        SecureRandom random = new SecureRandom();
        guid = random.nextLong();
        pair = String.format("%016X", random.nextLong());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: Remote NAME PIN [ADDRESS]");
            return;
        }
        Remote remote = new Remote(args[0], args[1], args.length > 2 ? InetAddress.getByName(args[2]) : InetAddress.getLocalHost());
        remote.start();
        System.out.println("Remote \"" + args[0] + "\" waits for pairing with PIN " + args[1]);
        System.out.println("Logged in with session " + remote.getSession(0));
        remote.stop();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 10);
        server.createContext("/pair", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                pair(exchange);
            }
        });
        server.start();
        jmdns = JmDNS.create(address, name);
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("txtvers", "1");
        txt.put("DvNm", name);
        txt.put("DvTy", "Phone");
        txt.put("RemN", "Remote");
        txt.put("RemV", "10000");
        txt.put("Pair", pair);
        jmdns.registerService(ServiceInfo.create("_touch-remote._tcp.local.", pair, server.getAddress().getPort(), 0, 0, txt));
    }

    public void stop() throws IOException {
        server.stop(0);
        jmdns.close();
    }

    /** Waits until the Remote has logged in, or the time is up, and gives its session id or 0. */
    public synchronized int getSession(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (session == 0 && (millis == 0 || System.currentTimeMillis() < end)) {
            wait(millis == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
        }
        return session;
    }

    private void pair(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> params = new HashMap<String, String>();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int ix = p.indexOf('=');
            params.put(p.substring(0, Math.max(ix, 0)), p.substring(ix + 1));
        }
        if (!code().equals(params.get("pairingcode"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(content);
        out.writeBytes("cmpg");
        out.writeInt(8);
        out.writeLong(guid);
        out.writeBytes("cmnm");
        out.writeInt(name.getBytes("UTF-8").length);
        out.write(name.getBytes("UTF-8"));
        out.writeBytes("cmty");
        out.writeInt(5);
        out.writeBytes("Phone");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        out = new DataOutputStream(reply);
        out.writeBytes("cmpa");
        out.writeInt(content.size());
        content.writeTo(out);
        exchange.sendResponseHeaders(200, reply.size());
        OutputStream body = exchange.getResponseBody();
        reply.writeTo(body);
        body.close();
        login(params.get("servicename"));
    }

    /** MD5 of the Pair value followed by each PIN digit and a zero byte, in upper case hex. */
    private String code() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pair.getBytes("ISO-8859-1"));
            for (int i = 0; i < pin.length(); i++) {
                md5.update(new byte[] { (byte)pin.charAt(i), 0 });
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds the named touch-able service, and logs in to it with the guid. */
    private void login(final String servicename) {
        jmdns.addServiceListener("_touch-able._tcp.local.", new ServiceListener() {
            public void serviceAdded(ServiceEvent event) {
                jmdns.requestServiceInfo(event.getType(), event.getName());
            }

            public void serviceRemoved(ServiceEvent event) {
            }

            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();
                if (!info.getName().equals(servicename) || info.getInetAddresses().length == 0) {
                    return;
                }
                try {
                    URL url = new URL("http", info.getInetAddresses()[0].getHostAddress(), info.getPort(),
                        "/login?pairing-guid=0x" + String.format("%016X", guid));
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    InputStream in = con.getInputStream();
                    ByteBuffer reply = ByteBuffer.wrap(in.readAllBytes());
                    in.close();
                    // the mlog reply: its status, then the session id
                    reply.position(8);
                    while (reply.remaining() >= 8) {
                        byte[] code = new byte[4];
                        reply.get(code);
                        int len = reply.getInt();
                        if (new String(code, "ISO-8859-1").equals("mlid")) {
                            synchronized (Remote.this) {
                                session = reply.getInt();
                                Remote.this.notifyAll();
                            }
                            return;
                        }
                        reply.position(reply.position() + len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Tests the telnet controller end to end. setUp writes a configuration naming a database, scanner,
 * authorizer and telnet controller on a free loopback port, loads it, and opens a client socket to
 * that port. Each test drives the socket like a user: until() reads output up to a known prompt,
 * and send() sends one command line and returns its reply. commands() checks the login retry, help
 * text, calls on each service object, error replies, quit, and stopping and restarting the
 * controller on the same port. permissions() checks that a guest is refused a method needing "*"
 * while other calls still answer.
 */
package org.alreto.telnetd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.alreto.db.Field;
import org.alreto.ff.TrackReader;
import org.alreto.main.AlreTo;
import org.alreto.main.ServiceContextImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelnetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AlreTo alreto;
    File music;
    /**
     * Free port found in setUp and written into the telnet section.
     */
    int port;
    Socket socket;
    InputStream in;
    OutputStream out;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket is closed right away so the
        // telnet controller can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File conf = folder.newFile("a.conf");
        music = folder.newFolder("music");
        // Admin matches only on the telnet service with password secret and gets * and edit; the
        // guest filter checks only the user name, and allows play alone.
        Files.write(conf.toPath(), ("name = Test\nroot = " + music + "\n[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = " + folder.newFolder("lib") + "\n"
            + "[scanner]\nclass = org.alreto.scanner.Scanner\n"
            + "[auth]\nclass = org.alreto.auth.spi.simple.AuthImpl\n"
            + "authorizer.admin.filter = service = \"telnet\" and user = \"admin\" and password = \"secret\"\nauthorizer.admin.allow = *, edit\n"
            + "authorizer.guest.filter = user = \"guest\"\nauthorizer.guest.allow = play\n"
            + "[telnet]\nclass = org.alreto.telnetd.TelnetController\nport = " + port + "\n").getBytes());
        alreto = new AlreTo();
        alreto.loadConfiguration(conf);
        socket = new Socket("127.0.0.1", port);
        // A 10 second read timeout makes a silent server fail the test with SocketTimeoutException
        // instead of blocking forever.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        alreto.quit();
    }

    /** Reads until the text ends with the prompt. */
    private String until(String prompt) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(prompt)) {
            int c = in.read();
            // End of stream before the prompt means the server closed; the text read so far goes
            // into the failure message.
            if (c < 0) throw new AssertionError("closed after " + sb);
            // Each byte is cast straight to a char, so this reads single-byte text such as ASCII
            // correctly.
            sb.append((char)c);
        }
        return sb.toString();
    }

    private String send(String line) throws Exception {
        out.write((line + "\r\n").getBytes());
        out.flush();
        // Strips the line break and prompt after the reply, so "0\r\nalreto> " comes back as "0";
        // breaks inside the reply stay, as the help checks with \n show.
        return until("alreto> ").replace("\r\nalreto> ", "");
    }

    private void login(String user, String password) throws Exception {
        // Writes both lines at once without waiting for the Password: prompt; callers read past
        // both prompts with until().
        out.write((user + "\r\n" + password + "\r\n").getBytes());
    }

    @Test
    public void commands() throws Exception {
        assertTrue(until("Login: ").startsWith("alreTo/"));
        // Each wrong password ends with a new banner and Login: prompt right after the Password:
        // prompt, so the connection stays open after three failures.
        for (int i = 0; i < 3; i++) {
            login("admin", "wrong");
            assertTrue(until("Login: ").contains("Password: \r\nalreTo/"));
        }
        login("admin", "secret");
        until("alreto> ");
        assertEquals("Type help \"name\", where 'name' is one of: alreto, db, scanner", send("help"));
        assertEquals("\"Test\"", send("alreto.getServerName()"));
        assertTrue(send("help alreto").contains("alreto.getServerName()\n    Return the name of the Server"));
        String help = send("help db");
        assertTrue(help, help.contains("db.getPlaylist(String name)\n    Get the Playlist with the specified name\n"));
        assertEquals("0", send("db.size()"));
        assertEquals("[]", send("db.getPlaylists()"));
        assertEquals("[]", send("db.getPlaylist(\"*\").getTracks()"));
        assertEquals("0", send("db.getPlaylist(\"*\").sort(\"+title\", \"\").size()"));
        assertEquals("OK", send("scanner.rescan()"));
        assertEquals("OK", send("scanner.rescan(12345)"));
        assertTrue(send("scanner.getLastScan()").matches("\\d+"));
        File file = new File(music, "tagged.mp3");
        Files.copy(TelnetTest.class.getResourceAsStream("/mp3/tagged.mp3"), file.toPath());
        assertEquals("OK", send("scanner.rescan(0)"));
        // Polls db.size() every 50 ms, at most 100 times, until the copied track is in the
        // database.
        for (int i = 0; i < 100 && send("db.size()").equals("0"); i++) Thread.sleep(50);
        assertEquals("OK", send("db.updateTrack(1, {\"Title\": \"New Title\", \"Year\": \"1990\"})"));
        assertEquals("OK", send("db.commit()"));
        // The new title is read from the mp3 itself, so commit() must have written the tags to the
        // file.
        assertEquals("New Title", TrackReader.getTrackReader(file).read(file).get(Field.Title));
        // Errors come back as "ERROR: " followed by the exception class and message.
        assertTrue(send("db.nothing()").startsWith("ERROR: java.lang.IllegalArgumentException: Unknown method \"nothing\""));
        assertTrue(send("nobody.size()").startsWith("ERROR: java.lang.IllegalArgumentException: Unknown object \"nobody\""));
        assertTrue(send("db.size(").startsWith("ERROR: java.lang.IllegalArgumentException: Expected"));
        out.write("quit\r\n".getBytes());
        assertEquals(-1, in.read());

        // a stopped controller frees its port, and takes clients again once started
        ServiceContextImpl telnet = alreto.contexts.get(3);
        telnet.stop();
        ServerSocket free = null;
        // the closed socket is let go once its accept call returns
        for (int i = 0; i < 100 && free == null; i++) {
            try {
                // A BindException means the port is still held, so this retries every 50 ms.
                free = new ServerSocket(port);
            } catch (BindException e) {
                Thread.sleep(50);
            }
        }
        assertTrue(free != null);
        // Closed at once so the restarted controller can bind the same port.
        free.close();
        telnet.start();
        // Replaces the field, so tearDown closes this socket.
        socket = new Socket("127.0.0.1", port);
        in = socket.getInputStream();
        assertTrue(until("Login: ").startsWith("alreTo/"));
    }

    @Test
    public void permissions() throws Exception {
        until("Login: ");
        login("guest", "");
        until("alreto> ");
        // A guest may only play, so a method needing "*" is refused while db.size() still answers.
        assertEquals("ERROR: java.lang.IllegalStateException: Method \"db.getPlaylist\" requires \"*\" permission", send("db.getPlaylist(\"*\")"));
        assertEquals("0", send("db.size()"));
    }
}

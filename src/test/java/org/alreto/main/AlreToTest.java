/*
 * Tests the server's main class in three ways: by loading configuration files written into a
 * temporary folder, by starting it as a separate JVM and reading its console output, and by
 * sending real HTTP requests to a web service that it creates on demand. load and freePort are
 * shared helpers. run starts a child process on the current classpath and collects its output
 * until a marker line appears or a time limit passes. Tests that load a configuration call quit at
 * the end, which stops the services.
 */
package org.alreto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.alreto.core.Service;
import org.alreto.web.CachingWebHandler;
import org.alreto.web.StaticWebHandler;
import org.alreto.web.WebConnection;
import org.alreto.web.WebHandler;
import org.alreto.web.WebService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlreToTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a configuration file into the temporary folder and loads it. */
    static AlreTo load(File file, String text) throws Exception {
        // Written as UTF-8, the same charset the test later uses to decode the rewritten file for
        // its exact comparison.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        AlreTo alreto = new AlreTo();
        // The tests index alreto.contexts by position and expect one context per section, in file
        // order.
        alreto.loadConfiguration(file);
        return alreto;
    }

    /**
     * Binding to port 0 makes the OS pick an unused port. The try-with-resources block closes the
     * socket again, so the port is released for the server under test to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts AlreTo's main in a fresh JVM, using the test's own java binary and classpath, with
     * stderr merged into stdout so log lines are captured. The deadline is only checked between
     * lines, so a child that prints nothing keeps readLine waiting until it prints or exits.
     */
    static String run(long millis, String until, String... args) throws Exception {
        // Four slots (java, -cp, the classpath and the main class) come before the caller's
        // arguments.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = AlreTo.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        long end = System.currentTimeMillis() + millis;
        String line;
        while (System.currentTimeMillis() < end && (line = r.readLine()) != null) {
            sb.append(line).append('\n');
            // The check runs after appending, so the marker line itself is part of the result.
            // With a null marker, reading continues until the stream ends or the time runs out.
            if (until != null && line.contains(until)) break;
        }
        // A started server would keep running after its marker line, so the child is destroyed
        // before the output is returned.
        p.destroy();
        return sb.toString();
    }

    @Test
    public void usageWithoutArgument() throws Exception {
        // With no arguments the child prints a usage text. A null marker means output is read
        // until the child exits or 20 s pass.
        assertTrue(run(20000, null).contains("Usage: "));
    }

    @Test
    public void startsExampleServicesInOrder() throws Exception {
        File dir = folder.newFolder("example");
        new File(dir, "music").mkdir();
        Files.copy(new File("example/log4j.properties").toPath(), new File(dir, "log4j.properties").toPath());
        File conf = new File(dir, "alreto.conf");
        // Up to zeroconf, which multicasts, and DAAP on its fixed port; the telnet port is a free one.
        String example = new String(Files.readAllBytes(new File("example/alreto.conf").toPath()), StandardCharsets.UTF_8);
        // Replacing example/ points the configuration's paths at the temporary directory, where
        // music and log4j.properties were created above.
        Files.write(conf.toPath(), example.substring(0, example.indexOf("[zeroconf]")).replace("example/", dir.getPath() + "/")
                    .replace("port = 2323", "port = " + freePort()).getBytes(StandardCharsets.UTF_8));
        // Reading stops at the dummy service's start line, so services logged after it are not
        // checked.
        String out = run(30000, "fire started {service=dummy}", conf.getPath());
        assertTrue(out, out.contains("Initialized alreTo/"));
        assertTrue(out, out.contains("Loaded configuration from \"" + conf.getAbsolutePath() + "\""));
        int web = out.indexOf("fire started {service=web}");
        // web > 0 rules out -1 (the line is missing). The second comparison requires web to start
        // before dummy.
        assertTrue(out, web > 0 && web < out.indexOf("fire started {service=dummy}"));
    }

    @Test
    public void putPropertySurvivesRestart() throws Exception {
        File file = folder.newFile("a.conf");
        // Top-level name, two dummy speaker sections, and a comment line inside [one] that must
        // survive the rewrite.
        AlreTo alreto = load(file, "name = test\n\n[one]\n# the speaker\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = One\n\n[two]\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Two\n");
        ServiceContextImpl one = alreto.contexts.get(0);
        // The expected text shows the rules: an existing key (display) is changed in place, a new
        // key (volumeadjust) is appended to the end of its section, and null removes the key.
        one.putProperty("volumeadjust", "5");
        one.putProperty("display", "Uno");
        alreto.contexts.get(1).putProperty("display", null);
        // The file is checked only after quit. The comment, the blank lines and the section order
        // are all kept.
        alreto.quit();
        assertEquals("name = test\n\n[one]\n# the speaker\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\ndisplay = Uno\nvolumeadjust = 5\n\n[two]\nclass = org.alreto.speaker.spi.dummy.SpeakerImpl\n",
                     new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        alreto = new AlreTo();
        alreto.loadConfiguration(file);
        assertEquals("5", alreto.contexts.get(0).getProperty("volumeadjust"));
        assertEquals("test", alreto.getServerName());
        assertTrue(alreto.contexts.get(0).isActive());
        // a speaker without a display does not start
        assertTrue(!alreto.contexts.get(1).isActive());
        // Filters accept the name in double or single quotes. Looking up the speaker "two", which
        // did not start, yields null, while looking up 'one' from the second context yields the
        // same service object as the first context.
        assertNull(alreto.contexts.get(0).getService(Service.class, "name=\"two\""));
        assertSame(alreto.contexts.get(0).getService(), alreto.contexts.get(1).getService(Service.class, "name='one'"));
        alreto.quit();
    }

    /**
     * Only builds the connection; the request is sent on the first getResponseCode or
     * getInputStream, so callers can still add headers. Asking for gzip lets the caching handler
     * compress its reply.
     */
    private static HttpURLConnection get(int port, String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestProperty("Accept-Encoding", "gzip");
        return con;
    }

    @Test
    public void lookupCreatesWebServer() throws Exception {
        AlreTo alreto = load(folder.newFile("b.conf"), "[web]\nclass = org.alreto.web.WebServiceFactory\n");
        ServiceContextImpl context = alreto.contexts.get(0);
        int port = freePort();
        String filter = "port='" + port + "'";
        // The first lookup with a port filter creates a server on that port; the second returns
        // the same instance. Its service name joins web.simple. with the port, so port 8123 gives
        // web.simple.8123.
        WebService web = context.getService(WebService.class, filter);
        assertEquals(port, web.getAddress().getPort());
        assertSame(web, context.getService(WebService.class, filter));
        assertEquals("web.simple." + port, web.getContext().getServiceName());
        try {
            assertEquals(404, get(port, "/nothing").getResponseCode());

            // Paths under /static/ map to class-path resources under /org/alreto/main/, resolved
            // through AlreTo.class. The served length is compared with a direct read of the same
            // resource.
            web.setHandler("/static/", new StaticWebHandler(web.getContext(), "/static/", "/org/alreto/main/", AlreTo.class));
            HttpURLConnection con = get(port, "/static/AlreTo.class");
            assertEquals(200, con.getResponseCode());
            InputStream in = AlreTo.class.getResourceAsStream("AlreTo.class");
            assertEquals(in.readAllBytes().length, con.getInputStream().readAllBytes().length);
            con = get(port, "/static/AlreTo.class");
            con.setRequestProperty("If-Modified-Since", "Sat, 12 Dec 2026 10:00:00 GMT");
            assertEquals(304, con.getResponseCode());
            assertEquals(404, get(port, "/static/None.class").getResponseCode());

            // The inner handler writes fixed text plus the X-None request header; that header is
            // absent, so it prints as null. Overriding isModifiedSince to return false makes any
            // conditional request answer 304.
            web.setHandler("/cached", new CachingWebHandler(new WebHandler() {
                public void handle(WebConnection con) throws java.io.IOException {
                    con.setResponseHeader("Content-Type", "text/plain");
                    con.sendResponseHeaders(200, 0);
                    OutputStream out = con.getOutputStream();
                    out.write(("hello hello hello " + con.getRequestHeaders("X-None")).getBytes());
                    out.close();
                }
            }) {
                protected boolean isModifiedSince(URI uri, Date date) {
                    return false;
                }
            });
            con = get(port, "/cached");
            // Because the request sent Accept-Encoding gzip, the body arrives compressed and is
            // unpacked before comparing.
            assertEquals("gzip", con.getHeaderField("Content-Encoding"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new GZIPInputStream(con.getInputStream()).transferTo(body);
            assertEquals("hello hello hello null", body.toString());
            // Requires the HTTP date format: a three-letter day, a two-digit day of month, a
            // three-letter month, a four-digit year, hh:mm:ss and GMT.
            assertTrue(con.getHeaderField("Date"), con.getHeaderField("Date").matches("\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
            con = get(port, "/cached");
            con.setRequestProperty("If-Modified-Since", "Sat, 12 Dec 2026 10:00:00 GMT");
            assertEquals(304, con.getResponseCode());
        } finally {
            // Stops the web server even when an assertion above fails.
            alreto.quit();
        }
    }
}

package org.alreto.auth.spi.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.alreto.auth.Auth;
import org.alreto.auth.BasicAuthorizer;
import org.alreto.auth.SessionMatcher;
import org.alreto.core.Service;
import org.alreto.core.Session;
import org.alreto.main.AlreTo;
import org.alreto.scanner.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AlreTo alreto;
    Auth auth;
    Service db;

    @Before
    public void setUp() throws Exception {
        File conf = folder.newFile("a.conf");
        Files.write(conf.toPath(), ("[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = " + folder.newFolder("lib") + "\n"
            + "[auth]\nclass = org.alreto.auth.spi.simple.AuthImpl\nttl = 1\n"
            + "authorizer.admin.filter = service = \"db\" and user = \"admin\"\nauthorizer.admin.allow = *, edit\n"
            + "authorizer.local.filter = ip = \"127.0.0.0/8\"\nauthorizer.local.allow = play\n").getBytes());
        alreto = new AlreTo();
        alreto.loadConfiguration(conf);
        auth = alreto.contexts.get(0).getService(Auth.class);
        // Sessions logging in with this service match both "service = 'db'" and the Database class
        // name.
        db = alreto.contexts.get(0).getService();
    }

    @After
    public void tearDown() {
        alreto.quit();
    }

    /**
     * Pairs the arguments as key then value, so an odd count would fail.
     */
    private Session login(Object... keyvalues) {
        Map<String, Object> props = new HashMap<String, Object>();
        for (int i = 0; i < keyvalues.length; i += 2) props.put((String)keyvalues[i], keyvalues[i + 1]);
        return auth.login(props);
    }

    @Test
    public void loginUnitesAllowances() throws Exception {
        Session session = login("service", db, "user", "admin", "ip", InetAddress.getByName("127.0.0.2"));
        assertEquals(3, session.getAllowances().size());
        assertTrue(session.isAllowed("*") && session.isAllowed("play") && session.isAllowed(""));
        // "*" is only an allowance name here, not a wildcard that grants every other name.
        assertFalse(session.isAllowed("playlist"));
        assertSame(session, auth.getSession(session.getId()));
        assertSame(db, session.getService());
        // No ip is given and the user is not admin, so no authorizer matches.
        assertSame(Session.NONE, login("service", db, "user", "guest"));
        assertNull(auth.getSession(12345));

        BasicAuthorizer guests = new BasicAuthorizer(new SessionMatcher("user = 'guest'"), new String[] { "play" });
        auth.addAuthorizer(guests);
        assertTrue(login("user", "guest").isAllowed("play"));
        // Removal succeeds with a new authorizer that has the same filter but no allowances. It
        // needs neither the same object nor the same allowances.
        auth.removeAuthorizer(new BasicAuthorizer(new SessionMatcher("user = 'guest'"), new String[0]));
        assertSame(Session.NONE, login("user", "guest"));

        // Logging out by service both drops the session from lookup and marks the object itself
        // expired.
        auth.logoutSessions(db);
        assertNull(auth.getSession(session.getId()));
        assertTrue(session.isExpired());
    }

    @Test
    public void sessionMatcherRules() throws Exception {
        // A ttl of "0" means the session never expires, as the expiry test shows.
        Session session = login("service", db, "user", "admin", "ip", InetAddress.getByName("192.168.1.20"), "ttl", "0");
        assertTrue(new SessionMatcher("ip = '192.168.1.0/24'").matches(session));
        assertFalse(new SessionMatcher("ip = '192.168.2.0/24'").matches(session));
        assertTrue(new SessionMatcher("ip != '10.0.0.0/8'").matches(session));
        assertTrue(new SessionMatcher("service = 'db'").matches(session));
        assertTrue(new SessionMatcher("service = 'org.alreto.db.Database'").matches(session));
        assertFalse(new SessionMatcher("service = '" + Scanner.class.getName() + "'").matches(session));
        assertTrue(new SessionMatcher("age < '5' and idle >= '0'").matches(session));
        assertFalse(new SessionMatcher("age > '100'").matches(session));
        // getByAddress attaches the host name without a lookup, so the wildcard name pattern is
        // tested offline.
        session = login("service", db, "user", "admin", "ip", InetAddress.getByAddress("a.example.org", new byte[] { 10, 0, 0, 1 }), "ttl", "0");
        assertTrue(new SessionMatcher("ip = '*.example.org'").matches(session));
        assertFalse(new SessionMatcher("ip != '*.example.org'").matches(session));
    }

    @Test
    public void expiry() throws Exception {
        // Timeline at 2.2 s: shortlived uses the configured 1 s ttl and is gone. touched has a 2 s
        // ttl but was touched at 1.1 s, so it has idled only 1.1 s and survives.
        Session shortlived = login("service", db, "user", "admin");
        Session forever = login("service", db, "user", "admin", "ttl", "0");
        Session touched = login("service", db, "user", "admin", "ttl", "2");
        Thread.sleep(1100);
        touched.touch();
        Thread.sleep(1100);
        assertNull(auth.getSession(shortlived.getId()));
        assertSame(forever, auth.getSession(forever.getId()));
        assertSame(touched, auth.getSession(touched.getId()));
        // Setting an expired session as current yields Session.NONE instead.
        Session.setCurrentSession(shortlived);
        assertSame(Session.NONE, Session.getCurrentSession());
        auth.logout(forever);
        assertNull(auth.getSession(forever.getId()));
    }
}

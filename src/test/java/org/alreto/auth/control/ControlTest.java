/*
 * Exercises the control layer end to end and its two syntaxes. A configured instance with a
 * database and an allow-all authorizer takes JSON requests: the parser yields an object name, a
 * list of method calls and a session, the invoker runs the calls, and the parser renders the reply
 * or exception. The JSON serializer is checked on escapes, number types, arrays and bit sets.
 * Malformed JSON and malformed call expressions in the simple syntax must both raise
 * IllegalArgumentException.
 */
package org.alreto.auth.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.auth.Auth;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;
import org.alreto.core.util.JSONSerializer;
import org.alreto.main.AlreTo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jsonControl() throws Throwable {
        File conf = folder.newFile("a.conf");
        // The single authorizer has filter "*" and allowance "*", so the empty-property login
        // below still gets a real session.
        Files.write(conf.toPath(), ("[db]\nclass = org.alreto.db.spi.simple.DatabaseImpl\nfile = " + folder.newFolder("lib") + "\n"
            + "[auth]\nclass = org.alreto.auth.spi.simple.AuthImpl\nauthorizer.all.filter = *\nauthorizer.all.allow = *\n").getBytes());
        AlreTo alreto = new AlreTo();
        alreto.loadConfiguration(conf);
        try {
            ServiceContext context = alreto.contexts.get(0);
            Session session = context.getService(Auth.class).login(new HashMap<String, Object>());
            JSONParser parser = new JSONParser(context);
            ControlMethodInvoker invoker = new ControlMethodInvoker(context);

            // The request names its session by numeric id, and the parser must resolve it back to
            // the very same Session object.
            parser.parse("{\"object\":\"db\",\"calls\":[{\"method\":\"size\"}],\"session\":" + session.getId() + "}");
            assertEquals(session, parser.getSession());
            // The current session is set before invoking and cleared in the finally block, so
            // later tests on this thread do not inherit it.
            Session.setCurrentSession(parser.getSession());
            assertEquals("{ok:true, response:0}", parser.toString(invoker.invoke(context, parser.getObjectName(), parser.getMethodCalls())));

            // Calls are chained, size running on the playlist that getPlaylist returned. The reply
            // carries only the last call's result, 0 for the empty library.
            parser.parse("{\"object\":\"db\",\"calls\":[{\"method\":\"getPlaylist\",\"args\":{\"name\":\"*\"}},{\"method\":\"size\"}]}");
            assertEquals("{ok:true, response:0}", parser.toString(invoker.invoke(context, parser.getObjectName(), parser.getMethodCalls())));

            // With no args, no getPlaylist overload takes zero parameters. The AssertionError
            // fires only if invoke wrongly succeeds.
            parser.parse("{\"object\":\"db\",\"calls\":[{\"method\":\"getPlaylist\"}]}");
            String error;
            try {
                invoker.invoke(context, parser.getObjectName(), parser.getMethodCalls());
                throw new AssertionError();
            } catch (IllegalArgumentException e) {
                error = parser.toString(e);
            }
            assertTrue(error, error.startsWith("{\"ok\":false,\"exception\":{\"type\":\"java.lang.IllegalArgumentException\",\"message\":\"Unknown method \\\"getPlaylist\\\" with 0 parameters"));
            // sessionok stays true because the current session set above is still valid.
            assertTrue(error, error.endsWith("\"sessionok\":true}"));
        } finally {
            Session.setCurrentSession(null);
            alreto.quit();
        }
    }

    @Test
    public void jsonValues() {
        // With the "bitsetmap" option a BitSet is written as an object holding one "bitset"
        // string. Without it, as the last assert shows, it becomes a list of set indices.
        JSONSerializer json = new ControlJSONSerializer(new String[] { "bitsetmap" });
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("s", "a \"q\" \\ \n é");
        // List equality compares element types, so this round trip proves 1 is read back as
        // Integer and 5000000000 as Long.
        map.put("n", Arrays.asList(1, 5000000000L, 1.5, true, null));
        map.put("a", new int[] { 1, 2 });
        map.put("e", Collections.emptyMap());
        String text = json.write(map);
        assertEquals("{\"s\":\"a \\\"q\\\" \\\\ \\n é\",\"n\":[1,5000000000,1.5,true,null],\"a\":[1,2],\"e\":{}}", text);
        // Trailing whitespace after the value is accepted.
        Map<?, ?> read = (Map<?, ?>)json.read(text + " ");
        assertEquals(map.get("s"), read.get("s"));
        assertEquals(map.get("n"), read.get("n"));
        assertEquals(Arrays.asList(1, 2), read.get("a"));
        assertEquals("\u00e9", json.read("\"\\u00e9\""));

        BitSet bits = new BitSet();
        bits.set(1);
        bits.set(6);
        // Bits 1 and 6 give 2 + 64 = 66, which is written as hexadecimal "42".
        assertEquals("{\"bitset\":\"42\"}", json.write(bits));
        assertEquals(bits, json.read(json.write(bits)));
        assertEquals("[1,6]", new ControlJSONSerializer().write(bits));
    }

    @Test
    public void parseErrors() throws Exception {
        // The cases are an unclosed object, a trailing comma, a non-string key, a truncated
        // literal, an unterminated string and extra text after the value.
        for (String bad : new String[] { "{\"a\":1", "[1,]", "{1:2}", "nul", "\"open", "[1] 2" }) {
            try {
                new JSONSerializer().read(bad);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        SimpleParser parser = new SimpleParser();
        // The cases are an unclosed call, an empty name between dots, trailing text, an
        // unterminated string, two bare words, a missing object name and a trailing list comma.
        for (String bad : new String[] { "db.size(", "db..size()", "db.size() x", "db.get(\"a)", "db.get(a b)", ".size()", "db.get([1,)" }) {
            try {
                parser.parse(bad);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        parser.parse("player.getPlaylist().addAll( \"*\", 'it\\'s', -3, 2.5, [1, 2], true)");
        assertEquals("player", parser.getObjectName());
        List<Call> calls = parser.getMethodCalls();
        assertEquals("getPlaylist()", calls.get(0).toString());
        Map<String, Object> args = calls.get(1).getParameters();
        // Arguments keep their order. Single quotes take backslash escapes, integers come back as
        // Integer and decimals as Double.
        assertEquals(Arrays.asList("*", "it's", -3, 2.5, Arrays.asList(1, 2), true), Arrays.asList(args.values().toArray()));
    }
}

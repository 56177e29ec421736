package org.alreto.main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration file: "key = value" lines and "#" comments. The lines before the first
 * "[name]" section are global; each section configures one service, named by the section and
 * implemented by its "class". A property put by a service is written back in place, so the
 * layout of the file is kept.
 */
class PropertyManager {
    
    private final AlreTo alreto;
    private File file;
    private List<String> lines = new ArrayList<String>();
    private Map<String,String> globals = new HashMap<String,String>();
    private Map<String,Map<String,String>> sections = new HashMap<String,Map<String,String>>();
    
    PropertyManager(AlreTo alreto) {
        this.alreto = alreto;
    }
    
    /**
     * Reads the file and adds one context for each section, in file order.
     */
    synchronized void parse(File file) throws IOException {
        this.file = file;
        // The raw lines are kept so that put() can rewrite single lines and leave the rest of the
        // layout as it is.
        lines = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        globals = new HashMap<String,String>();
        // Linked maps keep file order, so contexts are added in the order their sections appear.
        sections = new LinkedHashMap<String,Map<String,String>>();
        Map<String,String> current = globals;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                // A repeated section name replaces the earlier map, so only its last occurrence
                // gets a context. "name" is put first, so a "name" key inside the section
                // overrides it.
                current = new LinkedHashMap<String,String>();
                current.put("name", name);
                sections.put(name, current);
                continue;
            }
            int ix = line.indexOf('=');
            // A line without "=", or starting with it, is rejected. The value is everything after
            // the first "=", so it may contain more of them.
            if (ix <= 0) throw new IOException(file + ":" + (i + 1) + ": not a \"key = value\" line");
            current.put(line.substring(0, ix).trim(), line.substring(ix + 1).trim());
        }
        for (Map<String,String> properties : sections.values()) {
            alreto.addServiceContext(new ServiceContextImpl(alreto, this, properties));
        }
    }
    
    synchronized String get(String key) {
        return globals.get(key);
    }
    
    /**
     * After this, put() writes nothing for that section.
     */
    synchronized void remove(String name) {
        sections.remove(name);
    }
    
    /**
     * Writes a property of a section back to the file: the line of that key is replaced, or
     * removed for a null value, and a new key goes after the section's last property. A service
     * that is not in the file has nothing to write.
     */
    synchronized void put(String name, String key, String value) throws IOException {
        if (!sections.containsKey(name)) return;
        int last = -1;
        boolean insection = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                if (insection) break;
                // Headers before the wanted section move last as well, so a key added to a section
                // with no properties goes right after its header.
                insection = line.substring(1, line.length() - 1).trim().equals(name);
                last = i;
            } else if (insection && line.length() > 0 && !line.startsWith("#")) {
                int ix = line.indexOf('=');
                if (line.substring(0, ix).trim().equals(key)) {
                    if (value == null) lines.remove(i);
                    else lines.set(i, key + " = " + value);
                    save();
                    return;
                }
                last = i;
            }
        }
        if (value == null) return;
        // The new line goes after the last property line, ahead of any comments or blank lines
        // that close the section.
        lines.add(last + 1, key + " = " + value);
        save();
    }
    
    private void save() throws IOException {
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
    
}

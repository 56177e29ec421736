/*
 * Runs the server: it owns the service contexts and event listeners, reads its build date from the
 * JAR manifest and applies a configuration file. main loads the configuration, then waits on the
 * instance monitor. loadConfiguration and quit call notifyAll under that monitor so the loop can
 * recheck whether any service is still active. fireEvent logs each event with the service replaced
 * by its name and passes the unmodified map to every listener.
 */
package org.alreto.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.alreto.core.ControlMethod;
import org.alreto.core.Listener;
import org.alreto.core.Service;

public class AlreTo {
    
    private String name;
    private Date builddate;
    private PropertyManager properties;
    /**
     * Copy-on-write lists let iteration run over a snapshot while contexts or listeners are added
     * or removed concurrently.
     */
    public List<ServiceContextImpl> contexts;
    private List<Listener> listeners;
    private final Logger log = Logger.getLogger(AlreTo.class);
    
    public AlreTo() {
        
        contexts = new CopyOnWriteArrayList<ServiceContextImpl>();
        listeners = new CopyOnWriteArrayList<Listener>();
        properties = new PropertyManager(this);
        
        BufferedReader r = null;
        try {
            // read the MANIFEST.MF file from the JAR file and parse the build date
            String classname = "/" + getClass().getName().replace('.', '/') + ".class";
            // Resolves this class file's own resource URL and swaps the class path for the
            // manifest path, so the manifest read is the one packaged beside this class.
            URL url = getClass().getResource(classname);
            url = new URL(url.toString().replaceAll(classname, "/META-INF/MANIFEST.MF"));
            r = new BufferedReader(new InputStreamReader(url.openStream(), "ISO-8859-1"));
            String s;
            while ((s = r.readLine()) != null) {
                if (s.startsWith("Build-Date:")) {
                    // 11 is the length of "Build-Date:"; the rest must match yyyyMMdd'T'HHmmss or
                    // parse throws.
                    s = s.substring(11).trim();
                    builddate = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(s);
                }
            }
            
        } catch (Exception e) {
            
            // Any failure, such as no manifest or a malformed date, is only printed; builddate
            // stays null and getSoftwareName shows "?".
            e.printStackTrace();
            
        } finally {
            if (r != null) {
                try { r.close(); } catch (IOException e) {}
            }
        }
            
    }
    
    public String getSoftwareName() {
        Package pack = getClass().getPackage();
        String title = pack.getImplementationTitle();
        String version = pack.getImplementationVersion();
        // Defaults cover a package with no manifest title or version, e.g. "alreTo/?".
        if (title == null || title.length() == 0) title = "alreTo";
        if (version == null || version.length() == 0) version = "?";
        return title+"/"+version + " (built on " +
            (builddate == null ? "?" : new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(builddate)) + ")";
    }
    
    @ControlMethod(params = {}, help = "Return the name of the Server, which should uniquely identify this install on the network")
    public String getServerName() {
        return name;
    }    
    
    public Date getServerBuildDate() {
        return builddate;
    }
    
    public Iterator<ServiceContextImpl> getServices() {
        return contexts.iterator();
    }
    
    public Iterator<ServiceContextImpl> getActiveServices() {
        // Filters a copy, so the shared list is never modified here and the returned iterator is
        // unaffected by later changes.
        List<ServiceContextImpl> copy = new ArrayList<ServiceContextImpl>(contexts);
        Iterator<ServiceContextImpl> i = copy.iterator();
        while (i.hasNext()) {
            if (!i.next().isActive()) i.remove();
        }
        return copy.iterator();
    }
    
    public synchronized void quit() {
        // Removes and stops from the last index down; notifyAll then wakes main, which finds the
        // list empty and returns.
        for (int i = contexts.size()-1 ; i >= 0 ; --i) {
            contexts.remove(i).stop();
        }
        notifyAll();
    }
    
    public synchronized void loadConfiguration(File file) throws IOException {
        
        // Stops every running context before clearing, so a reload begins with an empty list;
        // whatever contexts exist after parse are the ones started below.
        for (int i = contexts.size() - 1 ; i >= 0 ; -- i) {
            contexts.get(i).stop();
        }
        contexts.clear();
        
        properties.parse(file);
        
        String value;
        if ((value = properties.get("name")) != null) {
            name = value;
        }
        // log4j.xml wins over log4j.properties; DOMConfigurator is looked up by reflection, so any
        // failure there, including the class being absent, surfaces as a RuntimeException.
        if ((value = properties.get("log4j.xml")) != null) {
            try {
                Class.forName("org.apache.log4j.xml.DOMConfigurator").getMethod("configure", String.class).invoke(null, value);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        } else if ((value = properties.get("log4j.properties")) != null) {
            PropertyConfigurator.configure(value);
        }
        
        info("Initialized "+getSoftwareName());
        info("Loaded configuration from \""+file.getAbsolutePath()+"\"");
        
        // Starts each context in list order; notifyAll then wakes main so it can check for active
        // services.
        Iterator<ServiceContextImpl> i = contexts.iterator();
        while (i.hasNext()) {
            ServiceContextImpl sc = i.next();
            sc.start();
        }
        notifyAll();
    }
    
    public void addServiceContext(ServiceContextImpl context) {
        contexts.add(context);
    }

    public void removeServiceContext(ServiceContextImpl context) {
        contexts.remove(context);
        properties.remove(context.getProperty("name"));
    }
    
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    /**
     * eventprops must hold a non-null Service under "service": the cast fails for another type and
     * getContext fails on null. Only the logged copy shows the service's name; listeners receive
     * the original map with the Service object.
     */
    public void fireEvent(String name, Map<?,?> eventprops) {
        
        // create a copy of the map which we can modify without affecting
        // the original copy used to fire the event
        
        Map<Object,Object> m = new HashMap<Object,Object>(eventprops);
        
        // modify the service property to be the service's name, rather than
        // the service itself ...
        
        final Service service = (Service)m.get("service");
        m.put("service", service.getContext().getProperty("name"));
        
        // log every event as it is fired
        
        String message = "-> fire "+name+" "+m;
        service.getContext().debug(message);
        // Logged twice, once in the service context's log and once in this class's logger.
        debug(message);
        
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            final Listener listener = (Listener)i.next();
            listener.handleEvent(name, eventprops);
        }
    }
    
    void debug(String message) {
        log.debug(message);
    }
    
    void info(String message) {
        log.info(message);
    }
    
    void warn(String message, Throwable e) {
        log.warn(message, e);
    }
    
    void error(String message, Throwable e) {
        log.error(message, e);
    }
    
    public static void main(String[] args) throws Exception {

        // With no arguments prints usage and exits with status 0.
        if (args.length == 0) {
            System.out.println("Usage: org.alreto.AlreTo [configfile]\n\n");
            System.exit(0);
        }
        
        GUI gui = null;
        File configfile = null;
        // "--macgui" asks for the file through a dialog instead of taking it from args; cancelling
        // exits.
        if (args[0].equals("--macgui")) {
            gui = new GUI();
            configfile = gui.chooseConfigFile();
            if (configfile == null) System.exit(0);
        } else {
            configfile = new File(args[0]);
        }

        AlreTo alreto = new AlreTo();
        alreto.loadConfiguration(configfile);

        // Blocks on this instance's monitor. After each wake-up it returns once no service is
        // active, as after quit, and otherwise waits again.
        do {
            synchronized(alreto) {
                alreto.wait();
            }
        } while (alreto.getActiveServices().hasNext());

    }
    
}

/*
 * Wraps one service with its property map, its active flag and its access to the server. start()
 * and stop() drive the service's lifecycle and fire events. Property writes update the map first
 * and then the configuration file. getService looks first among the active services, and only then
 * asks a started ServiceFactory to create and start a new one. Log lines and events are tagged
 * with this service's name or instance.
 */
package org.alreto.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.alreto.core.Listener;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.ServiceFactory;
import org.alreto.core.util.AbstractMatcher;

/**
 * The context of one configured service. It creates the service from the "class" property,
 * starts and stops it, and gives it the server's other services.
 */
public class ServiceContextImpl implements ServiceContext {
    
    /**
     * Matches key="value" or key='value', where the key holds word characters and dots; for
     * name="kitchen" group 1 is name and group 2 is kitchen. Unquoted values are not matched.
     */
    private static final Pattern KEYVALUE = Pattern.compile("([\\w.]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    
    private final AlreTo alreto;
    private final PropertyManager propertymanager;
    /**
     * For a configured service this is the section map built by PropertyManager.parse; every read
     * and write here locks on the map itself.
     */
    private final Map<String,String> properties;
    private final Service service;
    private final Logger log;
    /**
     * Volatile, so isActive and the other contexts can read it without the context's lock.
     */
    private volatile boolean active;
    
    ServiceContextImpl(AlreTo alreto, PropertyManager propertymanager, Map<String,String> properties) throws IOException {
        this(alreto, propertymanager, properties, create(properties.get("class")));
    }
    
    ServiceContextImpl(AlreTo alreto, PropertyManager propertymanager, Map<String,String> properties, Service service) {
        this.alreto = alreto;
        this.propertymanager = propertymanager;
        this.properties = properties;
        this.service = service;
        this.log = Logger.getLogger(service.getClass());
    }
    
    private static Service create(String classname) throws IOException {
        try {
            // Any failure becomes the IOException below: an unknown or null class name, no
            // no-argument constructor, or a class that is not a Service.
            return (Service)Class.forName(classname).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("Can't create service of class \"" + classname + "\"", e);
        }
    }
    
    public Service getService() {
        return service;
    }
    
    public boolean isActive() {
        return active;
    }
    
    /**
     * Starts the service and fires "started". A service that stops itself while starting fires
     * no "started".
     */
    public synchronized void start() {
        if (active) return;
        // Set before startService, so a service that calls stop() while starting reaches
        // stopService; that clears the flag, which the check after the call sees.
        active = true;
        try {
            service.startService(this);
        } catch (RuntimeException e) {
            // A failed start calls no stopService and fires no event.
            active = false;
            error("Can't start service", e);
            return;
        }
        if (active) fireEvent("started", null);
    }
    
    public synchronized void stop() {
        if (!active) return;
        // Cleared first, so a second stop returns at once; "stopped" fires even when stopService
        // throws.
        active = false;
        try {
            service.stopService(this);
        } catch (RuntimeException e) {
            error("Can't stop service", e);
        }
        fireEvent("stopped", null);
    }
    
    public String getProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }
    
    public void putProperty(String key, String value) {
        synchronized (properties) {
            if (value == null) properties.remove(key);
            else properties.put(key, value);
        }
        // This runs outside the map lock; PropertyManager.put writes only when the service name is
        // a section of the file.
        try {
            propertymanager.put(getServiceName(), key, value);
        } catch (IOException e) {
            error("Can't write property \"" + key + "\"", e);
        }
    }
    
    public String[] getPropertyNames() {
        synchronized (properties) {
            // The keys are copied under the lock, so later changes do not reach the returned
            // array.
            return properties.keySet().toArray(new String[0]);
        }
    }
    
    public String getGlobalProperty(String key) {
        return propertymanager.get(key);
    }
    
    public <T> T getService(Class<T> clazz) {
        return getService(clazz, null);
    }
    
    /**
     * When no started service matches, a started ServiceFactory that lists the class creates one,
     * with the filter's key/value pairs as its properties, and it is started.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz, String filter) {
        // The filter reads each candidate's properties through getProperty, so under that
        // context's lock.
        AbstractMatcher<ServiceContextImpl> matcher = new AbstractMatcher<ServiceContextImpl>(filter) {
            public Object getProperty(ServiceContextImpl context, String key) {
                return context.getProperty(key);
            }
        };
        // The first active service of the class that matches the filter wins, in the order
        // getActiveServices gives.
        for (Iterator<ServiceContextImpl> i = alreto.getActiveServices(); i.hasNext();) {
            ServiceContextImpl context = i.next();
            if (clazz.isInstance(context.service) && matcher.matches(context)) return (T)context.service;
        }
        // Callers that reach this step create services one at a time.
        synchronized (alreto) {
            for (Iterator<ServiceContextImpl> i = alreto.getActiveServices(); i.hasNext();) {
                Service factory = i.next().service;
                if (factory instanceof ServiceFactory && ((ServiceFactory)factory).getServiceClasses().contains(clazz)) {
                    Map<String,String> params = new HashMap<String,String>();
                    // For the filter name="kitchen" rate='48000' the params are {name=kitchen,
                    // rate=48000}; a null filter gives empty params.
                    Matcher m = KEYVALUE.matcher(filter == null ? "" : filter);
                    while (m.find()) params.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                    Service created = ((ServiceFactory)factory).createService((Class<? extends Service>)clazz, params);
                    // A factory that returns null lets the next listed factory try.
                    if (created == null) continue;
                    // The params become the new context's properties, so its name comes from the
                    // filter.
                    ServiceContextImpl context = new ServiceContextImpl(alreto, propertymanager, params, created);
                    alreto.addServiceContext(context);
                    context.start();
                    // When the start fails or the service stops itself, the next factory is tried.
                    if (context.isActive()) return (T)created;
                }
            }
        }
        return null;
    }
    
    public String getServiceName() {
        // Set by PropertyManager.parse from the section header, or taken from the filter for a
        // service a factory made.
        return getProperty("name");
    }
    
    public String[] getServiceNames() {
        List<String> names = new ArrayList<String>();
        for (Iterator<ServiceContextImpl> i = alreto.getActiveServices(); i.hasNext();) {
            names.add(i.next().getServiceName());
        }
        return names.toArray(new String[0]);
    }
    
    public String getServerName() {
        return alreto.getServerName();
    }
    
    public String getSoftwareName() {
        return alreto.getSoftwareName();
    }
    
    public Date getServerBuildDate() {
        return alreto.getServerBuildDate();
    }
    
    public void addListener(Listener listener) {
        alreto.addListener(listener);
    }
    
    public void removeListener(Listener listener) {
        alreto.removeListener(listener);
    }
    
    public void fireEvent(String name, Object[] keyValuePairs) {
        Map<Object,Object> map = new HashMap<Object,Object>();
        map.put("service", service);
        // Pairs are read two at a time and an odd last element is dropped; {"a", 1, "b"} adds only
        // a=1. A pair keyed "service" replaces the entry above.
        for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        alreto.fireEvent(name, map);
    }
    
    public void debug(String message) {
        log.debug("[" + getServiceName() + "] " + message);
    }
    
    public void info(String message) {
        log.info("[" + getServiceName() + "] " + message);
    }
    
    public void warn(String message, Throwable e) {
        log.warn("[" + getServiceName() + "] " + message, e);
    }
    
    public void error(String message, Throwable e) {
        log.error("[" + getServiceName() + "] " + message, e);
    }
    
    public void removeService() {
        alreto.removeServiceContext(this);
    }
    
}

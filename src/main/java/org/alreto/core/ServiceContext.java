package org.alreto.core;

import java.util.Date;

/**
	The configuration and environment of one service instance.
	<p>
	A context is handed to {@link Service#startService} and gives the
	service its properties, the other services, events and logging.
 */
public interface ServiceContext {
	/** Get a property of this service, or null. */
	String getProperty(String key);

	/** Set a property of this service; a null value removes it. The change is written to the configuration file. */
	void putProperty(String key, String value);

	/** Get the names of all properties of this service. */
	String[] getPropertyNames();

	/** Get a global property of the server, or null. */
	String getGlobalProperty(String key);

	/** Get the first started service of the given type, or null. */
	<T> T getService(Class<T> clazz);

	/** Get the first started service of the given type whose properties match the filter, or null. */
	<T> T getService(Class<T> clazz, String filter);

	/** Get the name of this service. */
	String getServiceName();

	/** Get the names of all started services. */
	String[] getServiceNames();

	/** Get the name of the server. */
	@ControlMethod(params = {}, help = "Return the name of the Server, which should uniquely identify this install on the network")
	String getServerName();

	/** Get the name and version of the software. */
	String getSoftwareName();

	/** Get the date the software was built. */
	Date getServerBuildDate();

	/** Add a listener for the events of all services. */
	void addListener(Listener listener);

	/** Remove a listener. */
	void removeListener(Listener listener);

	/** Fire an event from this service; keyValuePairs may be null. */
	void fireEvent(String name, Object[] keyValuePairs);

	/**
	 * Log a message at debug level.
	 */
	void debug(String message);

	/**
	 * Log a message at info level; AuthImpl reports refused logins this way.
	 */
	void info(String message);

	/**
	 * Log a warning together with the throwable behind it.
	 */
	void warn(String message, Throwable e);

	/**
	 * Log an error together with the throwable behind it.
	 */
	void error(String message, Throwable e);

	/** Stop this service. */
	void stop();

	/** Remove this service from the server. */
	void removeService();
}

/*
 * A logged-in session whose properties are held in an unmodifiable view and whose times are kept
 * in whole seconds. Expiry slides: each touch moves lastactivity forward and the expiry time
 * follows it, while an explicit expire in the base class ends it at once.
 */
package org.alreto.auth.spi.simple;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.alreto.core.Service;
import org.alreto.core.Session;

/**
 * A logged-in session. It expires after ttl seconds without activity; a ttl of 0 never expires.
 */
class SessionImpl extends Session
{
	private final int id;
	private final Map properties;
	private final int created;
	private final int ttl;
	/**
	 * Volatile, so a touch from one thread is seen by the expiry checks of another.
	 */
	private volatile int lastactivity;
	private Collection<String> allowances = Collections.emptySet();

	@SuppressWarnings("unchecked")
	SessionImpl(int id, Map properties, int ttl)
	{
		this.id = id;
		this.properties = Collections.unmodifiableMap(properties);
		this.ttl = ttl;
		created = lastactivity = now();
	}

	static int now()
	{
		return (int)(System.currentTimeMillis() / 1000);
	}

	void setAllowances(Collection<String> allowances)
	{
		// Copied into a new set first, so later changes to the caller's collection do not alter
		// what this session allows.
		this.allowances = Collections.unmodifiableSet(new HashSet<String>(allowances));
	}

	public int getId()
	{
		return id;
	}

	public Service getService()
	{
		Object service = properties.get("service");
		return service instanceof Service ? (Service)service : null;
	}

	public Map getProperties()
	{
		return properties;
	}

	public void touch()
	{
		lastactivity = now();
	}

	public int getCreated()
	{
		return created;
	}

	public int getLastActivity()
	{
		return lastactivity;
	}

	public int getExpiryTime()
	{
		// With lastactivity 1000 and ttl 1800 the session expires after second 2800, and isExpired
		// turns true from 2801.
		return ttl == 0 ? Integer.MAX_VALUE : lastactivity + ttl;
	}

	public boolean isExpired()
	{
		return super.isExpired() || now() > getExpiryTime();
	}

	public boolean isAllowed(String allowance)
	{
		// The empty allowance is granted to every session, even one with no allowances.
		return "".equals(allowance) || allowances.contains(allowance);
	}

	public Collection<String> getAllowances()
	{
		return allowances;
	}

	public String toString()
	{
		return "{session:" + id + ", allows:" + allowances + "}";
	}
}

/*
 * Logs clients in and keeps their sessions. startService builds one authorizer per filter
 * property; login creates a session, unions the allowances every authorizer grants it and stores
 * it only if that union is non-empty. Sessions live in a concurrent map by id, so lookups and
 * logouts need no lock while login is synchronized. Expired sessions are dropped lazily, when
 * getSession meets one or when the next login purges the map, and stopService expires all of them.
 */
package org.alreto.auth.spi.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alreto.auth.Auth;
import org.alreto.auth.Authorizer;
import org.alreto.auth.BasicAuthorizer;
import org.alreto.auth.SessionMatcher;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;

/**
 * Logs clients in. Each pair of properties "authorizer.NAME.filter" (a session filter) and
 * "authorizer.NAME.allow" (a comma separated list) is one authorizer, and a session is allowed
 * what all the authorizers that match it allow. "ttl" is the default session lifetime in seconds.
 */
public class AuthImpl implements Auth
{
	private ServiceContext context;
	private final List<Authorizer> authorizers = new CopyOnWriteArrayList<Authorizer>();
	/**
	 * A concurrent map, so getSession, logout and logoutSessions can iterate and remove while
	 * another thread logs in.
	 */
	private final Map<Integer, SessionImpl> sessions = new ConcurrentHashMap<Integer, SessionImpl>();
	/**
	 * Only changed inside the synchronized login, so ids rise from 1 and stay unique for this
	 * instance.
	 */
	private int nextid;
	private int ttl;

	public void startService(ServiceContext context)
	{
		this.context = context;
		// A ttl property that is not an integer makes Integer.parseInt throw and the service fails
		// to start.
		ttl = context.getProperty("ttl") == null ? 1800 : Integer.parseInt(context.getProperty("ttl"));
		String[] names = context.getPropertyNames();
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].startsWith("authorizer.") && names[i].endsWith(".filter"))
			{
				// Cutting the six letters of "filter" keeps the trailing dot:
				// "authorizer.admin.filter" looks up "authorizer.admin.allow".
				String allow = context.getProperty(names[i].substring(0, names[i].length() - 6) + "allow");
				// The split drops white space around commas, so " play , edit " gives play and
				// edit; with no allow property the authorizer grants nothing.
				addAuthorizer(new BasicAuthorizer(new SessionMatcher(context.getProperty(names[i])),
					allow == null ? new String[0] : allow.trim().split("\\s*,\\s*")));
			}
		}
	}

	public void stopService(ServiceContext context)
	{
		for (Iterator<SessionImpl> i = sessions.values().iterator(); i.hasNext();)
			i.next().expire();
		sessions.clear();
	}

	public ServiceContext getContext()
	{
		return context;
	}

	public Session getSession(int id)
	{
		SessionImpl session = sessions.get(id);
		// An expired session is removed on lookup and reported as absent, same as an unknown id.
		if (session != null && session.isExpired())
		{
			logout(session);
			return null;
		}
		return session;
	}

	/**
	 * A session that no authorizer allows anything is refused as Session.NONE.
	 */
	public synchronized Session login(Map properties)
	{
		// Purging under the login lock keeps the map from filling with stale sessions that nobody
		// looks up again.
		for (Iterator<SessionImpl> i = sessions.values().iterator(); i.hasNext();)
		{
			if (i.next().isExpired())
				i.remove();
		}
		Object sessionttl = properties.get("ttl");
		// A per-login "ttl" property overrides the default and is parsed from its text, so 60 and
		// "60" both work; refused logins still use up an id.
		SessionImpl session = new SessionImpl(++nextid, properties, sessionttl == null ? ttl : Integer.parseInt(sessionttl.toString()));
		Collection<String> allowances = getAllowances(session);
		// Refused sessions are never stored, so a later getSession with their id finds nothing.
		if (allowances.isEmpty())
		{
			context.info("Login refused for " + properties.get("user"));
			return Session.NONE;
		}
		session.setAllowances(allowances);
		sessions.put(session.getId(), session);
		return session;
	}

	public void logout(Session session)
	{
		session.expire();
		sessions.remove(session.getId());
	}

	public void addAuthorizer(Authorizer authorizer)
	{
		authorizers.add(authorizer);
	}

	public void removeAuthorizer(Authorizer authorizer)
	{
		authorizers.remove(authorizer);
	}

	public void logoutSessions(Service service)
	{
		for (Iterator<SessionImpl> i = sessions.values().iterator(); i.hasNext();)
		{
			Session session = i.next();
			// Sessions are matched by identity with the service object stored in their "service"
			// property.
			if (session.getService() == service)
				logout(session);
		}
	}

	public Collection<String> getAllowances(Session session)
	{
		// A HashSet removes duplicates when several authorizers grant the same allowance; an
		// authorizer returning null adds nothing.
		Set<String> allowances = new HashSet<String>();
		for (Iterator<Authorizer> i = authorizers.iterator(); i.hasNext();)
		{
			Collection<String> allowed = i.next().getAllowances(session);
			if (allowed != null)
				allowances.addAll(allowed);
		}
		return allowances;
	}

	public Map<String, Object> reportState()
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("sessions", new ArrayList<Session>(sessions.values()));
		map.put("authorizers", authorizers.toString());
		return map;
	}
}

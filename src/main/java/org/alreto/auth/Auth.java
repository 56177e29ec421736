/*
 * Declares the session service: sessions are found by id, opened from a property map and logged
 * out, and authorizers can be added or removed.
 */
package org.alreto.auth;

import java.util.Collection;
import java.util.Map;

import org.alreto.core.Service;
import org.alreto.core.Session;

public interface Auth extends Service
{
	Session getSession(int id);
	Session login(Map properties);
	void logout(Session session);
	
	void addAuthorizer(Authorizer a);
	void removeAuthorizer(Authorizer a);
	void logoutSessions(Service s);
	
	Collection<String> getAllowances(Session s);

}

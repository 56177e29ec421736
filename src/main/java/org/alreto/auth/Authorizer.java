/*
 * Maps a session to the allowance strings it grants, if any.
 */
package org.alreto.auth;

import java.util.Collection;

import org.alreto.core.Session;

public interface Authorizer
{
	Collection<String> getAllowances(Session session);
}

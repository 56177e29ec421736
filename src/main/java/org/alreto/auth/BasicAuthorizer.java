/*
 * Grants a fixed set of allowance strings to any session a SessionMatcher accepts. Equality and
 * hashing go by the matcher alone, so two authorizers with equal matchers but different allowances
 * count as equal, for example in a set.
 */
package org.alreto.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.alreto.core.Session;

public class BasicAuthorizer implements Authorizer
{
	private final Set<String> allowances = new HashSet<String>();
	private final SessionMatcher matcher;

	public BasicAuthorizer(SessionMatcher matcher, String[] allowances)
	{
		this.allowances.addAll(Arrays.asList(allowances));
		this.matcher = matcher;
	}
	
	@Override
	public int hashCode()
	{
		return matcher.hashCode();
	}
	
	@Override
	public boolean equals(Object other)
	{
		return (other instanceof BasicAuthorizer) ? ((BasicAuthorizer)other).matcher.equals(matcher) : false;
	}

	public Collection<String> getAllowances(Session session)
	{
		// Returns null rather than an empty collection when the session does not match; on a match
		// it returns the internal set itself.
		return matcher.matches(session) ? allowances : null;
	}
	
	public String toString()
	{
		return "{auth:"+matcher+", allows:"+allowances+"}";
	}
}

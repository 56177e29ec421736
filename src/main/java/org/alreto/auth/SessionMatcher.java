/*
 * Evaluates filter expressions against sessions by overriding getProperty and test from
 * AbstractMatcher. getProperty turns time-based names into seconds relative to now and otherwise
 * reads session counters or the session's property map. test adds comparison rules for service and
 * address values before handing everything else to the base test.
 */
package org.alreto.auth;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.alreto.core.Service;
import org.alreto.core.Session;
import org.alreto.core.util.AbstractMatcher;

public class SessionMatcher extends AbstractMatcher<Session>
{
	public SessionMatcher(String filter)
	{
		super(filter);
	}
	
	/**
	 * Names are case-insensitive and time values are whole seconds: a session created at 1000 s
	 * and read at 1060 s has age 60, and ttl turns negative once the expiry time has passed. Any
	 * other name is read from the session's property map and may be null.
	 */
	public Object getProperty(Session session, String property)
	{		
		if (property.equalsIgnoreCase("age"))
			return (int)(System.currentTimeMillis() / 1000) - session.getCreated();
		if (property.equalsIgnoreCase("idle"))
			return (int)(System.currentTimeMillis() / 1000) - session.getLastActivity();
		if (property.equalsIgnoreCase("ttl"))
			return session.getExpiryTime() - (int)(System.currentTimeMillis() / 1000);
		else if (property.equalsIgnoreCase("traffic"))
			return session.getTraffic();
		else if (property.equalsIgnoreCase("tracksStarted"))
			return session.getTracksStarted();
		else if (property.equalsIgnoreCase("tracksCompleted"))
			return session.getTracksCompleted();
		else
			return session.getProperties().get(property);
	}

	/**
	 * With "=" or "!=", a Service value matches when it is an instance of the class named by
	 * testval, or, if no such class loads, when its service name equals testval. Address values
	 * take a literal address with an optional prefix length, a "*." host suffix, or a host name.
	 */
	public boolean test(String key, String op, String testval, Object propval)
	{
		if ((propval instanceof Service) && (op.equals("=") || op.equals("!=")))
		{
			try
			{
				Class clazz = Class.forName(testval);
				return clazz.isAssignableFrom(propval.getClass()) == op.equals("=");
			}
			catch (ClassNotFoundException e)
			{
				return (((Service)propval).getContext().getServiceName().equals(testval)) == op.equals("=");
			}
		}
		else if ((propval instanceof InetAddress) && (op.equals("=") || op.equals("!=")))
		{
			try
			{
				// A leading digit or colon marks a literal address; without "/bits" the mask of
				// 128 is clamped to the address width below, so the whole address must match.
				if (Character.isDigit(testval.charAt(0)) || (testval.charAt(0) == ':'))
				{
					int mask = 128;
					int ix = testval.indexOf("/");
					String t = testval;
					if (ix >= 0)
					{
						mask = Integer.parseInt(testval.substring(ix+1));
						t = t.substring(0, ix);
					}

					InetAddress testaddr = InetAddress.getByName(t);
					byte[] testbytes = testaddr.getAddress();
					byte[] propbytes = ((InetAddress)propval).getAddress();

					// An IPv4 filter against an IPv6 address, or the reverse, returns false for
					// either operator.
					if (testbytes.length == propbytes.length)
					{
						int maxmask = testbytes.length*8;
						mask = Math.min(mask, maxmask);

						BigInteger testnum = new BigInteger(testbytes).shiftRight(maxmask - mask);
						BigInteger propnum = new BigInteger(propbytes).shiftRight(maxmask - mask);
						return op.equals("=") == testnum.equals(propnum);
					}
					else
					{
						return false;
					}
				}
				else if (testval.startsWith("*."))
				{
					// The suffix keeps its dot, so "*.lan" matches "box.lan" but not "lan".
					String propaddr = ((InetAddress)propval).getHostName();
					return propaddr.endsWith(testval.substring(1)) == op.equals("=");
				}
				else
				{
					// Holds when any address the name resolves to equals the value.
					InetAddress[] testaddr = InetAddress.getAllByName(testval);
					boolean equals = false;
					for (int i = 0; i < testaddr.length; i++)
						equals |= testaddr[i].equals(propval);
					
					return equals == op.equals("=");
				}
			}
			catch (UnknownHostException e)
			{
				// A failed lookup makes the test false whether the operator is "=" or "!=".
				return false;
			}
		}
		else
		{
			// For any other operator, an address is compared by its host name through the base
			// test.
			if (propval instanceof InetAddress)
				propval = ((InetAddress)propval).getHostName();
			
			return super.test(key, op, testval, propval);
		}
	}
	
}

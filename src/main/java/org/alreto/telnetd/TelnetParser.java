package org.alreto.telnetd;

import org.alreto.auth.control.SimpleParser;
import org.alreto.core.Session;

/**
 * Parses lines from a telnet connection into method calls.
 *
 */
class TelnetParser extends SimpleParser
{
	/**
	 * Telnet lines carry no session; it comes from the login in TelnetConnection.
	 */
	@Override
	public Session getSession()
	{
		throw new IllegalStateException("Session implied with TelnetParser");
	}
}

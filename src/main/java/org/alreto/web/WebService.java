/*
 * A Service with a socket address, on which WebHandlers can be registered per path prefix.
 */
package org.alreto.web;

import java.net.InetSocketAddress;

import org.alreto.core.Service;

public interface WebService extends Service
{
	public InetSocketAddress getAddress();
	
	public String hasHandler(String prefix);
	
	public void setHandler(String prefix, WebHandler handler);
}

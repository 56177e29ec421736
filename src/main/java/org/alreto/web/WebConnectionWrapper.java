/*
 * Forwards every WebConnection method unchanged to the wrapped connection. A subclass therefore
 * overrides only the calls it changes, as the compressing connection in CachingWebHandler does for
 * headers, the output stream and close.
 */
package org.alreto.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WebConnectionWrapper implements WebConnection
{
	/**
	 * Protected so subclasses can reach the wrapped connection directly.
	 */
	protected WebConnection con;

	public WebConnectionWrapper(WebConnection con)
	{
		this.con = con;
	}
	
	public InetSocketAddress getRemoteAddress()
	{
		return con.getRemoteAddress();
	}

	public URI getRequestURI()
	{
		return con.getRequestURI();
	}

	public int getResponseCode()
	{
		return con.getResponseCode();
	}

	public void close() throws IOException
	{
		con.close();
	}

	/**
	 * A subclass calling super.sendResponseHeaders or super.getOutputStream gets the wrapped
	 * connection's behaviour, bypassing its own overrides.
	 */
	public void sendResponseHeaders(int status, int length) throws IOException
	{
		con.sendResponseHeaders(status, length);
	}

	public OutputStream getOutputStream()
	{
		return con.getOutputStream();
	}

	public InputStream getInputStream()
	{
		return con.getInputStream();
	}

	public String getMethod()
	{
		return con.getMethod();
	}

	public String getRequestHeader(String key)
	{
		return con.getRequestHeader(key);
	}

	public List<String> getRequestHeaders(String key)
	{
		return con.getRequestHeaders(key);
	}
	
	public Collection<String> getRequestHeaderNames()
	{
		return con.getRequestHeaderNames();
	}

	public void setResponseHeader(String key, String value)
	{
		con.setResponseHeader(key, value);
	}

	public void addResponseHeader(String key, String value)
	{
		con.addResponseHeader(key, value);
	}

	/**
	 * The Date overload is forwarded unchanged, so a subclass that overrides only the String
	 * versions never sees headers set through it.
	 */
	public void setResponseHeader(String key, Date value)
	{
		con.setResponseHeader(key, value);
	}

	public String getParameter(String key)
	{
		return con.getParameter(key);
	}

	public List<String> getParameterValues(String key)
	{
		return con.getParameterValues(key);
	}

	public Map<String, Object> getParameters()
	{
		return con.getParameters();
	}

	public WebService getWebService()
	{
		return con.getWebService();
	}
}

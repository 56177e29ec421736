/*
 * One HTTP exchange as a handler sees it: the request URI, method, headers and parameters; the
 * response status, headers and body stream; and the WebService serving it.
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

/**
 * Interacts with a HTTP request/response.
 * 
 *
 */
public interface WebConnection
{
	public InetSocketAddress getRemoteAddress();
	
	public URI getRequestURI();
	
	public int getResponseCode();
	
	public void close() throws IOException;
	
	/**
	 * Handlers in this package pass -1 as the length for a response without a body, such as 304 or
	 * 404.
	 */
	public void sendResponseHeaders(int status, int length) throws IOException;
	
	public OutputStream getOutputStream();

	public InputStream getInputStream();

	public String getMethod();
	
	public String getRequestHeader(String key);

	public List<String> getRequestHeaders(String key);

	public Collection<String> getRequestHeaderNames();

	public void setResponseHeader(String key, String value);

	public void addResponseHeader(String key, String value);

	public void setResponseHeader(String key, Date value);

	public String getParameter(String key);

	public List<String> getParameterValues(String key);

	public Map<String, Object> getParameters();
	
	public WebService getWebService();
}

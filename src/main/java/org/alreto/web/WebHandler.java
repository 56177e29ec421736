package org.alreto.web;

import java.io.IOException;

/**
 * Interface for things that handle web connections.
 * 
 * Webhandler implementations may be called from multiple threads and should thus be thread safe.
 *
 */
public interface WebHandler
{
	/**
	 * SimpleDateFormat pattern for HTTP dates such as If-Modified-Since. Build a new formatter per
	 * use, since it is not thread safe.
	 */
	public static final String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	
	/**
	 * Handles a request and generates a response to that request.
	 * 
	 * This method can be called by multiple simultaneous threads and thus needs to be thread safe.
	 */
	public void handle(WebConnection con) throws IOException;
}

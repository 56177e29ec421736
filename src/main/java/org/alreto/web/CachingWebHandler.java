/*
 * Wraps another WebHandler with conditional-GET handling and gzip compression. A request carrying
 * If-Modified-Since for a URI already served is answered 304 when isModifiedSince reports no
 * change. Otherwise a Date header is set and the wrapped handler runs, through a buffering gzip
 * connection when isCompressable allows. Subclasses override those two hooks; by default every
 * request goes through and is offered compression.
 */
package org.alreto.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class CachingWebHandler implements WebHandler
{
	private final WebHandler handler;
	private final Set<URI> seen;
	
	public CachingWebHandler(WebHandler handler)
	{
		this.handler = handler;
		// Requests are handled concurrently.
		seen = Collections.synchronizedSet(new HashSet<URI>());
	}

	public void handle(WebConnection con) throws IOException
	{
		// A new SimpleDateFormat per request, because instances are not thread-safe and handle
		// runs concurrently.
		final DateFormat dateformat = new SimpleDateFormat(DATEFORMAT); 
		String ifs = con.getRequestHeader("If-Modified-Since");
		URI uri = con.getRequestURI();
		if(ifs != null && seen.contains(uri))
		{
			try
			{
				// An unparsable date is printed, and the request is then served in full as if the
				// header were absent.
				Date date = dateformat.parse(ifs);
				if(!isModifiedSince(uri, date))
				{
					con.sendResponseHeaders(304, -1);
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(); // TODO This should be logged.
			}
		}
		con.setResponseHeader("Date", new Date());
		if(isCompressable(con))
		{
			handler.handle(new CompressingWebConnection(con));
		}
		else
		{
			handler.handle(con);
		}
		seen.add(uri);
	}
	
	/**
	 * Buffers the body in memory as gzip and holds back the status until close, so the compressed
	 * size can be sent as the length. A non-null out means compression is still on. Once it is
	 * turned off, everything goes straight to the wrapped connection.
	 */
	private class CompressingWebConnection extends WebConnectionWrapper
	{
		private ByteArrayOutputStream out;
		private GZIPOutputStream zout;
		private int status;

		CompressingWebConnection(WebConnection con)
		{
			super(con);
			out = new ByteArrayOutputStream();
		}

		@Override
		public void close() throws IOException
		{
			if(zout != null)
			{
				// Copy zout to avoid infinite loop when close is called below.
				GZIPOutputStream t = zout;
				zout = null;
				t.close();
				super.setResponseHeader("Content-Encoding", "gzip");
				super.sendResponseHeaders(status, out.size());
				OutputStream sout = super.getOutputStream();
				out.writeTo(sout);
				sout.close();
			}
		}
		
		@Override
		public void sendResponseHeaders(int status, int length) throws IOException
		{
			// A length of -1 means no body, so the status is forwarded at once and compression is
			// switched off. Any other length is replaced at close by the compressed size.
			if(out != null && length != -1)
			{
				this.status = status;
			}
			else
			{
				super.sendResponseHeaders(status, length);
				out = null;
			}
		}
		
		@Override
		public OutputStream getOutputStream()
		{
			if(out == null)
			{
				return super.getOutputStream();
			}
			if(zout == null)
			{
				try
				{
					zout = new GZIPOutputStream(out)
					{
						@Override
						public void close() throws IOException
						{
							super.close();
							CompressingWebConnection.this.close();
						};
					};
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			return zout;
		}

		private void testResponseHeader(String key, String value)
		{
			// Content that the handler already gzips, such as a precompressed file, is not
			// compressed twice. For Content-Type, the part after ';' is ignored, so
			// "text/css;charset=UTF-8" is compressed and "image/png" is not.
			if(key.equalsIgnoreCase("Content-Encoding") && value.equals("gzip"))
			{
				zout = null;
				out = null;
			}
			else if(key.equalsIgnoreCase("Content-Type"))
			{
				int ix = value.indexOf(";");
				if(ix > 0)
				{
					value = value.substring(0, ix);
				}
				if(value != null &&
						!value.equals("application/json") &&
						!value.startsWith("text/")
						)
				{
					zout = null;
					out = null;
				}
			}
		}
		
		@Override
		public void addResponseHeader(String key, String value)
		{
			testResponseHeader(key, value);
			super.addResponseHeader(key, value);
		}

		@Override
		public void setResponseHeader(String key, String value)
		{
			testResponseHeader(key, value);
			super.setResponseHeader(key, value);
		}
	}
	
	
	protected boolean isModifiedSince(URI uri, Date date)
	{
		return true; // Default implementation.
	}
	
	protected boolean isCompressable(WebConnection con)
	{
		return true;
	}
}

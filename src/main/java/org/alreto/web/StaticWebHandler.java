/*
 * Serves classpath resources for request paths under one prefix. It rewrites oldprefix to
 * newprefix and loads the result relative to the base class. A precompressed .gz copy is preferred
 * and marked with Content-Encoding gzip. The Content-Type comes from the file suffix, with the
 * configured charset added to text types. Last-Modified is the server build date, or the time the
 * handler was built.
 */
package org.alreto.web;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.alreto.core.ServiceContext;

/**
 * Serves static files.
 *
 */
public class StaticWebHandler implements WebHandler
{
	private Date lastmodified;
	private final String oldprefix;
	private final String newprefix;
	private final Class base;
	private final ServiceContext context;
	/**
	 * Mapped paths already served in full. A repeat request carrying any If-Modified-Since gets
	 * 304 without any date comparison.
	 */
	private Set<String> seen;
	private String encoding;
	/**
	 * One 8 KB copy buffer per thread, reused across requests on that thread, so concurrent handle
	 * calls never share one.
	 */
	private ThreadLocal<byte[]> buffer = new ThreadLocal<byte[]>()
	{
		@Override
		protected byte[] initialValue()
		{
			return new byte[8192];
		}
	};
	
	public StaticWebHandler(ServiceContext context, String oldprefix, String newprefix, Class base)
	{
		this.encoding = ";charset=UTF-8";
		this.context = context;
		this.oldprefix = oldprefix;
		this.newprefix = newprefix;
		this.base = base;
		seen = Collections.synchronizedSet(new HashSet<String>());
		lastmodified = context.getServerBuildDate();
		if(lastmodified == null)
		{
			lastmodified = new Date();
		}
	}
	
	public void setEncoding(String encoding)
	{
		// ISO-8859-1 adds no charset parameter. Any other name, for example UTF-16, gives
		// ";charset=UTF-16".
		if("ISO-8859-1".equals(encoding))
		{
			this.encoding = "";
		}
		else
		{
			this.encoding = ";charset=" + encoding;
		}
	}
	
	public String getPrefix()
	{
		return oldprefix;
	}
	
	public void handle(WebConnection con) throws IOException
	{
		URI uri = con.getRequestURI();
		String path = uri.getPath();
		URL url;
		
		if(path.startsWith(oldprefix))
		{
			// With oldprefix /static/ and newprefix /www/, the path /static/a.css becomes
			// /www/a.css, and /www/a.css.gz is tried first.
			path = newprefix + path.substring(oldprefix.length());
			url = base.getResource(path + ".gz");
			if(url != null)
			{
				con.setResponseHeader("Content-Encoding", "gzip");
			}
			else
			{
				url = base.getResource(path);
			}
			if (url == null)
			{
				con.sendResponseHeaders(404, -1);
			}
			else
			{
				String ifs = con.getRequestHeader("If-Modified-Since");
				if (ifs != null && seen.contains(path))
				{
					con.sendResponseHeaders(304, -1);
				}
				else
				{
					URLConnection urlcon = url.openConnection();
					String type;
					if(path.endsWith(".css"))
					{
						type = "text/css" + encoding;
					}
					else if(path.endsWith(".js"))
					{
						type = "text/javascript" + encoding;
					}
					else if(path.endsWith(".png"))
					{
						type = "image/png";
					}
					else if(path.endsWith(".jpg"))
					{
						type = "image/jpg";
					}
					else if(path.endsWith(".gif"))
					{
						type = "image/gif";
					}
					else if(path.endsWith(".swf"))
					{
						type = "application/x-shockwave-flash";
					}
					else if(path.endsWith(".jar"))
					{
						type = "application/x-java-applet";
					}
					else if(path.endsWith(".txt"))
					{
						type = "text/plain" + encoding;
					}
					else
					{
						// Any unlisted suffix, including none, is sent as HTML.
						type = "text/html" + encoding;
					}
					con.setResponseHeader("Content-Type", type);
					con.setResponseHeader("Date", new Date());
					con.setResponseHeader("Last-Modified", lastmodified);
					// For a .gz resource this is the compressed file's length, which matches the
					// bytes copied below.
					if(urlcon.getContentLength() > 0)
					{
						con.sendResponseHeaders(200, urlcon.getContentLength());
					}
					else
					{
						con.sendResponseHeaders(200, 0);
					}
					BufferedInputStream in = new BufferedInputStream(urlcon.getInputStream());
					OutputStream out = con.getOutputStream();
					int len;
					byte[] buf = buffer.get();
					try
					{
						while ((len = in.read(buf)) >= 0)
						{
							out.write(buf, 0, len);
						}
					}
					finally
					{
						in.close();
						out.close();
					}
					seen.add(path);
				}
			}
		}
		else
		{
			throw new IllegalArgumentException("Wrong prefix");
		}
	}
}

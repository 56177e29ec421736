/*
 * Serves one HTTP request at a time over a single client stream pair. parse reads the request line
 * and headers. The caller then reads the body through getInputStream, collects response headers,
 * calls sendResponseHeaders once, and writes the body through getOutputStream. parse resets the
 * response code and both header maps, so the same object is reused for each request on a
 * kept-alive connection. Header names are keys of type CIString, so lookups ignore case, while the
 * first spelling seen is the one listed or written. The response code doubles as the state flag:
 * it stays negative until headers are sent, and it gates the input and output streams.
 */
package org.alreto.web.spi.simple;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.alreto.core.util.HttpParameters;
import org.alreto.web.WebConnection;
import org.alreto.web.WebService;

class SimpleConnection implements WebConnection {
	
	/**
	 * Wrapped with a one-byte pushback so readLine can peek at the byte after a line end or a run
	 * of blanks and return it to the stream.
	 */
	private final PushbackInputStream in;
	private final OutputStream       out;
	private final InetSocketAddress  remoteaddress;
	private final WebService         webservice;
	
	private URI                       uri;
	private String                    method;
	private String                    protocolversion;
	private HttpParameters            parameters;
	private Map<CIString,List<String>> requestheaders  = new HashMap<CIString,List<String>>();
	private Map<CIString,List<String>> responseheaders = new HashMap<CIString,List<String>>();
	private int                       responsecode     = -1;
	/**
	 * Set by parse; the length-limited output stream checks it to decide whether closing should
	 * also close the socket stream.
	 */
	private boolean                   closeconnection;
	
	SimpleConnection(InputStream in,OutputStream out,InetSocketAddress remote,WebService webservice) {
		this.in            = new PushbackInputStream(in,1);
		this.out           = out;
		this.remoteaddress = remote;
		this.webservice    = webservice;
	}
	
	/**
	 * Turns a SocketException whose message is exactly "Socket closed" into end of stream, so a
	 * socket closed from another thread ends reading like EOF; other socket errors propagate.
	 */
	private static int readeof(InputStream in) throws IOException {
		try {
			return in.read();
		} catch (SocketException e) {
			if (e.getMessage().equals("Socket closed")) return -1;
			throw e;
		}
	}
	
	/**
	 * Reads one line ending in LF or CRLF, without the terminator. Runs of spaces and tabs
	 * collapse to their first character. For header lines (firstline false), a line end followed
	 * by a space or tab is folded into the line, so "Accept: a,\r\n\t b\r\n" comes back as
	 * "Accept: a,\tb". Returns "" for a blank line, and null only when the stream ends with
	 * nothing read.
	 */
	private String readLine(boolean firstline) throws IOException {
		
		StringBuffer sb = new StringBuffer();
		int c;
		
		while ((c = readeof(in)) >= 0) {
			
			if (c == 0x0d) {
				
				// going for a newline, but could be a weird one
				
				c = readeof(in);
				
				if (c != 0x0a) {
					// a bare carriage return is kept, and the character after it read as usual
					sb.append('\r');
					// End of stream right after a CR: the CR stays in the result.
					if (c < 0) break;
				} 
			}
			
			if (c == 0x0a) {
								
				// Peeks only for non-empty header lines; a blank line ends the headers and must
				// not consume the first byte of the body.
				c = (!firstline && sb.length() != 0)?readeof(in):-1;
				
				if (!firstline && (c == ' ' || c == '\t')) {
					in.unread(c);
					continue;
				}
				
				if (c >= 0) in.unread(c);
				return sb.toString();
				
			}
			
			sb.append((char)c);
			
			if (c != ' ' && c != '\t') continue;
			
			while ((c = readeof(in)) == ' ' || c == '\t') {
				
			}
			
			// The first non-blank byte is pushed back so the outer loop handles it, including a CR
			// or LF.
			if (c >= 0) in.unread(c);
			
		}
		
		return sb.length() == 0?null:sb.toString();
		
	}
	
	/**
	 * Returns false when the stream ends before any request line, which ends the caller's
	 * per-connection loop. Only GET and POST are accepted, with HTTP/0.9, 1.0 or 1.1 and exactly
	 * three space-separated parts. Any other failure, such as a header line with no colon or one
	 * starting with a colon, is rethrown as IOException.
	 */
	boolean parse() throws IOException {
						
		responsecode = -1;
		requestheaders.clear();
		responseheaders.clear();
		
		String line = readLine(true);

		if (line == null) return false;
		
		try {
			
			String[] firstline = line.split(" ");
			
			if ((firstline.length != 3
					|| !(firstline[0].equals("GET") || firstline[0].equals("POST"))
					|| (!firstline[2].equals("HTTP/0.9")
					&&
					!firstline[2].equals("HTTP/1.0") &&
					!firstline[2].equals("HTTP/1.1")))
					) throw new IOException("Invalid protocol \"" + line + "\"");
			
			method = firstline[0];
			protocolversion = firstline[2];
			uri = new URI(firstline[1]);
			
			// Headers end at the first blank line or at end of stream; a repeated name adds
			// another value to the same list.
			while ((line = readLine(false)) != null && line.length() > 0) {
				
				int ix = line.indexOf(':');
				
				if (ix <= 0) throw new IllegalArgumentException("Unknown header line " + line);
				
				CIString key = new CIString(line.substring(0,ix));
				String   value = line.substring(ix + 1).trim();
				
				List<String> list = requestheaders.get(key);
				
				if (list == null) requestheaders.put(key,list = new ArrayList<String>(1));
				
				list.add(value);
				
			}
			
			// Parameters are taken from the URI as sent, before it is made absolute below.
			parameters = new HttpParameters(uri,"ISO-8859-1");
			
			if (!uri.isAbsolute() && requestheaders.containsKey(new CIString("Host"))) {
				uri = new URI("http://" + getRequestHeader("Host")).resolve(uri);
			}
			
			// Only an exact, case-sensitive "close" value, or any version other than HTTP/1.1,
			// marks the connection to close after this response.
			closeconnection =  "close".equals(getRequestHeader("Connection")) || !protocolversion.equals("HTTP/1.1");
						
			return true;
			
		} catch (IOException e) {
			throw e;
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URI",e);
		} catch (RuntimeException e) {
			throw new IOException("Unable to parse \"" + line + "\"",e);
		}
				
	}
	
	public void destroy() throws IOException {
		in.close();
		out.close();
	}
	
	public InetSocketAddress getRemoteAddress() {
		return remoteaddress;
	}

	public URI getRequestURI() {
		return uri;
	}
	
	public int getResponseCode() {
		return responsecode;
	}
	
	/**
	 * Only flushes; the streams stay open for a following request, and destroy closes them.
	 */
	public void close() throws IOException {
		out.flush();
	}
	
	public void setResponseHeader(String key,Date value) {
		// An HTTP date: English names, in GMT.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		setResponseHeader(key,format.format(value));
	}

	public void addResponseHeader(String key,String value) {
		if (value == null) return;
		CIString keystring = new CIString(key);
		List<String> list = responseheaders.get(keystring);
		if (list == null) {
			responseheaders.put(keystring,list = new ArrayList<String>(1));
		}
		list.add(value);		
	}
	
	/**
	 * A null value removes the header; otherwise any earlier values under that name, in any letter
	 * case, are replaced by this one.
	 */
	public void setResponseHeader(String key,String value) {
		CIString keystring = new CIString(key);
		if (value == null) {
			responseheaders.remove(keystring);
		} else {
			List<String> list = responseheaders.get(keystring);
			if (list == null) {
				responseheaders.put(keystring,list = new ArrayList<String>(1));
			}
			list.clear();
			list.add(value);
		}
	}

	public Collection<String> getRequestHeaderNames() {
		List<String> list = new ArrayList<String>(requestheaders.size());
		for (Iterator<CIString> i = requestheaders.keySet().iterator();i.hasNext();) {
			list.add(i.next().toString());
		}
		return list;
	}
	
	private String getMessage(int code) {
		switch (code) {
		case 200: return "OK";
		case 404: return "Not Found";
		case 206: return "Partial Content";
		case 204: return "No Content";
		case 401: return "Unauthorized";
		case 301: return "Moved permanently";
		case 302: return "Found";
		case 500: return "Internal Error";		
		default:
			return "Message " + code;
		}
	}
	
	/**
	 * Throws if called twice for one request. A length below zero sends "Content-Length: 0". Zero
	 * removes any Content-Length, so getOutputStream then returns the raw stream with no byte
	 * limit. A positive length is sent as given. The status line echoes the request's protocol
	 * version, and header order follows the HashMap. The writer is flushed, not closed, so the
	 * socket stream stays open.
	 */
	public void sendResponseHeaders(int status,int length) throws IOException {
		
		if (responsecode > 0) throw new IllegalStateException("Headers already sent");
		
		if (length < 0) {
			setResponseHeader("Content-Length","0");
		} else if (length == 0) {
			setResponseHeader("Content-Length",(String)null);
		} else {
			setResponseHeader("Content-Length",Integer.toString(length));
		}
		
		OutputStreamWriter writer = new OutputStreamWriter(out,"ISO-8859-1");
		
		writer.write(protocolversion + " " + Integer.toString(status) + " " + getMessage(status) + "\r\n");
		
		for (Iterator<Map.Entry<CIString,List<String>>> i = responseheaders.entrySet().iterator();i.hasNext();) {
			Map.Entry<CIString,List<String>> e = i.next();
			List<String> values = e.getValue();
			for (int j = 0;j < values.size();j++) {
				writer.write(e.getKey() + ": " + values.get(j) + "\r\n");
			}
		}
		
		writer.write("\r\n");
		writer.flush();
		
		// Recorded only after the headers are flushed; from here input is refused and output
		// allowed.
		responsecode = status;

	}
	
	public String getRequestHeader(String key) {
		List<String> list = requestheaders.get(new CIString(key));
		// Returns only the first value when a header was repeated.
		return list == null?null:list.get(0);
	}
	
	public List<String> getRequestHeaders(String key) {
		List<String> list = requestheaders.get(new CIString(key));
		return list == null?null:Collections.unmodifiableList(list);
	}
	
	public String getMethod() {
		return method;
	}
	
	public InputStream getInputStream() {
		if (responsecode < 0) return in;
		throw new IllegalStateException("Headers have been written");
	}
	
	public OutputStream getOutputStream() {
		if (responsecode < 0) {
			throw new IllegalStateException("Headers have not been written");
		} else if (out == null) {
			throw new IllegalStateException("OutputStream has been closed");
		}
		// With a Content-Length, the stream is wrapped to enforce it. With length 5, writing 3
		// bytes and then a 3-byte array fails before the array is written, since 3 + 3 > 5.
		List<String> length = responseheaders.get(new CIString("Content-Length"));
		if (length != null) {
			final int len = Integer.parseInt(length.get(0));
			return new FilterOutputStream(out) {
				int count;
				
				public void write(int b) throws IOException {
					if (++count > len) {
						throw new IOException("Output > " + len);
					}
					out.write(b);
				}
				
				public void write(byte[] b) throws IOException {
					write(b,0,b.length);
				}
				
				public void write(byte[] b,int off,int buflen) throws IOException {
					if (count + buflen > len) {
						throw new IOException("Output > " + len);
					}
					out.write(b,off,buflen);
					count += buflen;
				}
				
				// Checks that exactly the declared number of bytes went out, and closes the socket
				// stream only when the connection is not kept alive.
				public void close() throws IOException {
					if (count != len) {
						throw new IOException("Output len " + count + " < " + len);
					}
					if (closeconnection) super.close();
				}
			};
		}
		return out;
	}

	public String getParameter(String key) {
		return parameters.getValue(key);
	}

	public List<String> getParameterValues(String key) {
		return parameters.getValues(key);
	}

	public Map<String,Object> getParameters() {
		return parameters.getAllValues();
	}
	
	public WebService getWebService() {
		return webservice;
	}
	
	/**
	 * Case-insensitive map key: equals and hashCode both ignore case, so "HOST" and "Host" find
	 * the same entry, while toString keeps the spelling it was built with.
	 */
	private static class CIString implements Comparable {
		
		private final String string;
		
		CIString(String string) {
			this.string = string;
		}
		
		public String toString() {
			return string;
		}
		
		public int hashCode() {
			return string.toLowerCase().hashCode();
		}
		
		public boolean equals(Object o) {
			return string.equalsIgnoreCase(((CIString)o).string);
		}
		
		public int compareTo(Object o) {
			return string.toLowerCase().compareTo(((CIString)o).string.toLowerCase());
		}
		
	}
	
}

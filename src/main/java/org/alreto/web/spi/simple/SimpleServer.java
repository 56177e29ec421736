/*
 * Runs a small HTTP server. startService opens a ServerSocket on the context's "port" property and
 * starts a thread running the accept loop in run. Each accepted socket gets its own thread, which
 * reuses one SimpleConnection for successive requests and dispatches each by URI path to the
 * handler with the longest registered prefix. stopService sets the cancel flag and closes the
 * server socket, which makes the blocked accept throw and the loop end.
 */
package org.alreto.web.spi.simple;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.alreto.core.ServiceContext;
import org.alreto.web.WebConnection;
import org.alreto.web.WebHandler;
import org.alreto.web.WebService;

public class SimpleServer implements WebService,Runnable {
	
	private ServiceContext                        context;
	private Thread                                main;
	private volatile boolean                      cancelled;
	private Map<String,WebHandler> handlers = new HashMap<String,WebHandler>();
	private ServerSocket serversocket;
	
	/**
	 * Fallback for unmatched paths; -1 sends Content-Length 0 and no body.
	 */
	private final WebHandler notfound = new WebHandler() {		
		public void handle(WebConnection con) throws IOException {
			con.sendResponseHeaders(404,-1);
		}		
	};
	
	public void run() {
		
		while (!cancelled) {
						
			try {
				
				final Socket clientsocket = serversocket.accept();
								
				Thread thread = new Thread() {
					public void run() {
						SimpleConnection con = null;
						try {
							con = new SimpleConnection(clientsocket.getInputStream(),clientsocket.getOutputStream(),(InetSocketAddress)clientsocket.getRemoteSocketAddress(),SimpleServer.this);
							// parse returns false once the client ends the stream, which ends this
							// thread.
							while (con.parse()) {
								getHandler(con.getRequestURI().getPath()).handle(con);
							}
						} catch (IOException e) {
							context.warn(null,e);
							// A 400 is sent only if no response has started, since headers can be
							// sent once.
							if (con != null && con.getResponseCode() < 0) {
								try {
									con.sendResponseHeaders(400,-1);
								} catch (IOException ef) {}
							}
						} finally {
							if (con != null) {
								try {
									con.destroy();
								} catch (IOException e) {
									context.warn(null,e);
								}
							} else {
								try {
									clientsocket.close();
								} catch (IOException e) {}
							}
						}
					}
				};
				thread.start();
			} catch (IOException e) {
				// Closing the socket in stopService makes accept throw; that expected failure is
				// not logged.
				if (!cancelled) context.warn(null,e);
			}
			
		}
		
	}
	
	public InetSocketAddress getAddress() {
		return (InetSocketAddress)serversocket.getLocalSocketAddress();
	}

	/**
	 * Returns the first registered prefix of path found in HashMap order, not necessarily the
	 * longest.
	 */
	public String hasHandler(String path) {
		for (Iterator<Map.Entry<String,WebHandler>> i = handlers.entrySet().iterator();i.hasNext();) {
			Map.Entry<String,WebHandler> e = i.next();
			if (path.startsWith(e.getKey())) return e.getKey();
		}
		return null;
	}
	
	public void setHandler(String path,WebHandler handler) {
		handlers.put(path,handler);
	}
	
	/**
	 * The longest matching prefix wins: with "/" and "/api" registered, "/api/x" goes to "/api"
	 * and "/other" to "/". With no match, the 404 handler is used.
	 */
	private WebHandler getHandler(String path) {
		String lastkey = "";
		WebHandler lasthandler = null;
		for (Iterator<Map.Entry<String,WebHandler>> i = handlers.entrySet().iterator();i.hasNext();) {
			Map.Entry<String,WebHandler> e = i.next();
			if (path.startsWith(e.getKey())) {
				if (e.getKey().length() > lastkey.length()) {
					lastkey = e.getKey();
					lasthandler = e.getValue();
				}
			}
		}
		return lasthandler == null?notfound:lasthandler;
	}
	
	public ServiceContext getContext() {
		return context;
	}

	/**
	 * A missing or non-numeric port fails in parseInt; a failure to bind is rethrown unchecked.
	 */
	public synchronized void startService(ServiceContext context) {
		this.context = context;
		cancelled = false;
		int port = Integer.parseInt(context.getProperty("port"));
		
		try {
			serversocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		main = new Thread(this);
		main.start();
	}

	public synchronized void stopService(ServiceContext context) {
		cancelled = true;
		if (main != null) {
			try {
				serversocket.close();
			} catch (IOException e1) {
				throw new RuntimeException(e1);
			}
			main = null;
			serversocket = null;
		}
	}

	public Map<String,Object> reportState() {
		Map<String,Object> map = new LinkedHashMap<String,Object>();
		if (serversocket != null) map.put("port",getAddress().getPort());
		return map;
	}

}

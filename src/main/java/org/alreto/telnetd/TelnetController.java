/*
 * Runs the console as a Service. startService binds a ServerSocket on the context's port property
 * and starts an accept thread, and stopService makes that loop end. Each accepted client gets its
 * own thread, which logs in through TelnetConnection and handles lines until parseLine returns
 * false. That thread then closes the socket streams and expires the session. TelnetConnection uses
 * getSession to reach the Auth service.
 */
package org.alreto.telnetd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.alreto.auth.Auth;
import org.alreto.auth.control.ControlMethodInvoker;
import org.alreto.auth.control.ParamParser;
import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;

public class TelnetController implements Service, Runnable
{
	private ServiceContext context;
	private Session session;
	private ControlMethodInvoker invoker;
	private ParamParser parser;
	private volatile boolean cancelled;
	private Thread thread;
	private ServerSocket serversocket;
	
	public void startService(ServiceContext context)
	{
		this.context = context;
		cancelled = false;
		
		// A missing or non-numeric port property throws NumberFormatException. A bind failure is
		// rethrown unchecked, and no accept thread is started.
		int port = Integer.parseInt(context.getProperty("port"));
		try
		{
			serversocket = new ServerSocket(port);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		thread = new Thread(this, "alreTo-" + context.getServiceName());
		thread.start();
	}

	
	public void stopService(ServiceContext context)
	{
		// Checked by the accept loop, which also stops logging accept errors once this is set.
		// Closing the socket ends a blocking accept and frees the port.
		cancelled = true;
		thread.interrupt();
		try
		{
			serversocket.close();
		}
		catch(IOException e)
		{
		}
	}
	
	public ServiceContext getContext()
	{
		return context;
	}
	
	public void run()
	{
		while(!cancelled)
		{
			try
			{
				final Socket clientsocket = serversocket.accept();
				Thread thread = new Thread()
				{
					public void run()
					{
						TelnetConnection con = null;
						try
						{
							con = new TelnetConnection(clientsocket.getInputStream(), clientsocket.getOutputStream(), (InetSocketAddress)clientsocket.getRemoteSocketAddress(), TelnetController.this);
							if(con.initialize())
							{
								while(con.parseLine())
								{
								}
							}
						}
						catch (IOException e)
						{
							// IO errors are logged as warnings and end only this client's thread.
							TelnetController.this.context.warn(null, e);
						}
						finally
						{
							try
							{
								clientsocket.getInputStream().close();
							}
							catch(Exception e)
							{
							}
							try
							{
								clientsocket.getOutputStream().close();
							}
							catch(Exception e)
							{
							}
							// con is null only if getting the socket streams failed before a
							// connection existed, so there is no session to expire.
							if(con != null)
							{
								try
								{
									con.destroy();
								}
								catch(IOException e)
								{
									TelnetController.this.context.warn(null, e);
								}
							}
						}
					}					
				};
				thread.start();
			}
			catch (IOException e)
			{
				if(!cancelled)
				{
					context.warn(null, e);
				}
			}
		}
	}

	Session getSession(String username, String password, InetSocketAddress address)
	{
		Auth auth = context.getService(Auth.class);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("user", username);
		props.put("password", password);
		// These properties go to Auth.login as given. TelnetConnection treats a returned
		// Session.NONE as a failed login.
		props.put("ttl", "0");
		props.put("service", this);
		return auth.login(props);
	}

	public Map<String, Object> reportState()
	{
		return null;
	}
}

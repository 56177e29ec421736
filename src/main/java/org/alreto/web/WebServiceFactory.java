/*
 * Creates WebService instances by loading an implementation class by name, trying one class and
 * then a fallback. A missing port is first filled with a random free one. Both the port and a name
 * are written back into the caller's properties map, so that map must be mutable.
 */
package org.alreto.web;

import java.net.ServerSocket;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.alreto.core.Service;
import org.alreto.core.ServiceContext;
import org.alreto.core.ServiceFactory;

public class WebServiceFactory implements ServiceFactory
{
	private ServiceContext context;
	
	public void startService(ServiceContext context)
	{
		this.context = context;
	}

	public void stopService(ServiceContext context)
	{
	}


	public ServiceContext getContext()
	{
		return context;
	}

	
	public Collection<Class<?>> getServiceClasses()
	{
		return Collections.<Class<?>>singleton(WebService.class);
	}

	
	public Service createService(Class<? extends Service> type, Map<String, String> properties)
	{
		WebService ws = null;
		
		if(!properties.containsKey("port"))
		{
			// Pick a random free port.
			int port = 0;
			do
			{
				// Math.random() is in [0, 1), so the port falls in 1024..65533. A port that cannot
				// be bound and closed is set to 0, and another is drawn.
				port = (int)Math.floor((Math.random() * 64510) + 1024);
				try
				{
					ServerSocket socket = new ServerSocket(port);
					socket.close();
				}
				catch(Exception e)
				{
					port = 0;
				}
			}
			while(port == 0);
			properties.put("port", Integer.toString(port));
		}
		if(type == WebService.class)
		{
			try
			{
				ws = (WebService)Class.forName("org.alreto.web.spi.sun.SunServer").newInstance();
				properties.put("name", "web.sun." + properties.get("port"));
			}
			catch (Throwable e)
			{ /* Ignore if we can't find a Sun class to implement WebService. */ }
			
			// The second class is tried only when the first could not be loaded or created. If
			// neither works, or type is not WebService, null is returned.
			if(ws == null)
			{
				try
				{
					ws = (WebService)Class.forName("org.alreto.web.spi.simple.SimpleServer").newInstance();
					properties.put("name", "web.simple." + properties.get("port"));
				}
				catch (Throwable e)
				{ /* Ignore if we can't find the simple class to implement WebService. */ }
			}
		}
		return ws;
	}

	
	public Map<String, Object> reportState()
	{
		return null;
	}
}

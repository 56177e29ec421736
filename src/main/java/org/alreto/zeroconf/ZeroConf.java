package org.alreto.zeroconf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.alreto.core.Service;
import org.alreto.core.ServiceContext;

/**
 * Multicast DNS service discovery, through JmDNS. It answers on the address of its "address"
 * property, or on the address of the host's name.
 */
public class ZeroConf implements Service {
	private ServiceContext context;
	private JmDNS jmdns;

	/** Told of the services of a type as they come and go. */
	public interface Browser {
		void serviceAdded(ZCService service);

		void serviceRemoved(ZCService service);
	}

	public void startService(ServiceContext context) {
		this.context = context;
		try {
			String address = context.getProperty("address");
			// The responder is named by the server name. A failed lookup or create ends the start
			// with a RuntimeException.
			jmdns = JmDNS.create(address == null ? InetAddress.getLocalHost() : InetAddress.getByName(address), context.getServerName());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void stopService(ServiceContext context) {
		try {
			// Services are unregistered while the instance is still open, and only then is it
			// closed.
			jmdns.unregisterAllServices();
			jmdns.close();
		} catch (IOException e) {
			context.warn("Can't close", e);
		}
	}

	public ServiceContext getContext() {
		return context;
	}

	/**
	 * Register a service of a type such as "_daap._tcp" under a name, with its TXT record.
	 */
	public ZCService register(String type, String name, int port, Map<String, String> txt) {
		// ".local." is appended, so type is given without a domain. Weight and priority are 0.
		ServiceInfo info = ServiceInfo.create(type + ".local.", name, port, 0, 0, txt);
		try {
			jmdns.registerService(info);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		context.debug("Registered " + info.getQualifiedName());
		return new ZCService(info);
	}

	public void unregister(ZCService service) {
		// Needs the ServiceInfo this ZCService was built with.
		jmdns.unregisterService(service.info);
	}

	/**
	 * Browse the services of a type: the browser hears of each as it is resolved, and as it goes.
	 */
	public void browse(String type, final Browser browser) {
		jmdns.addServiceListener(type + ".local.", new ServiceListener() {
			public void serviceAdded(ServiceEvent event) {
				// This only asks for resolution. The browser hears of the service once it is
				// resolved, with its address and port.
				jmdns.requestServiceInfo(event.getType(), event.getName());
			}

			public void serviceRemoved(ServiceEvent event) {
				browser.serviceRemoved(new ZCService(event.getInfo()));
			}

			public void serviceResolved(ServiceEvent event) {
				browser.serviceAdded(new ZCService(event.getInfo()));
			}
		});
	}

	public Map<String, Object> reportState() {
		return null;
	}
}

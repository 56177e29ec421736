package org.alreto.zeroconf;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/**
 * A service registered with, or found by, ZeroConf.
 */
public class ZCService {
	final ServiceInfo info;

	ZCService(ServiceInfo info) {
		this.info = info;
	}

	public String getName() {
		return info.getName();
	}

	public InetAddress getAddress() {
		// Only the first address is returned, or null when the service has none.
		InetAddress[] addresses = info.getInetAddresses();
		return addresses.length == 0 ? null : addresses[0];
	}

	public int getPort() {
		return info.getPort();
	}

	/** Get a value of the service's TXT record, or null. */
	public String getProperty(String key) {
		return info.getPropertyString(key);
	}

	public String toString() {
		return info.getQualifiedName();
	}
}

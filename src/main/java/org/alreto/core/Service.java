package org.alreto.core;

import java.util.Map;

/**
	Base interface for all services.
	<p>
	A service is started and stopped with a {@link ServiceContext};
	this context object represents the configuration of a
	particular service instance. 
 */
public interface Service {
	/** 
		Start the service.
	 */
	public void startService(ServiceContext context);
	
	/**
		Stop the service.
	 */
	public void stopService(ServiceContext context);
	
	/** Get the service context of this service. */
	public ServiceContext getContext();

	/** Report service state. */
	public Map<String, Object> reportState();
}

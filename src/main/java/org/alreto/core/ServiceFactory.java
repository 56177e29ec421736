package org.alreto.core;

import java.util.Collection;
import java.util.Map;

/**
 * A service that can also create other services, restricted to the classes it reports as
 * supported.
 */
public interface ServiceFactory extends Service {
  /** Get a list of supported service classes. */
  Collection<Class<?>> getServiceClasses();

  /** Create a service. */
  Service createService(Class<? extends Service> clazz, Map<String, String> params);
}

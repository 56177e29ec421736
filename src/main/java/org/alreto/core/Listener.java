package org.alreto.core;

import java.util.Map;

/**
	An event listener.
 */
public interface Listener {
	/** Handle an event. */
	void handleEvent(String name, Map<?, ?> params);
}

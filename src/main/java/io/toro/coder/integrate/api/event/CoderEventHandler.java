/*
 * Contract for handlers of server events: support filters events, and handle receives them
 * together with the instance whose server raised them.
 */
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/**
 * Receives the events of Integrate instances' servers. The first handler that supports an event
 * handles it.
 */
public interface CoderEventHandler {
	boolean support(IntegrateEvent event);

	void handle(IntegrateInstance integrateInstance, IntegrateEvent event);
}

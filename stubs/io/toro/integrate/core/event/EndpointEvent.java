// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.event;

import io.toro.integrate.core.endpoint.Endpoint;

/** An endpoint was started, stopped, saved or deleted. */
public record EndpointEvent(String packageName, Endpoint endpoint) implements IntegrateEvent {
}

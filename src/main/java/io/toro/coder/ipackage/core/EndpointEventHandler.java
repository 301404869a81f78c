/*
 * Forwards endpoint events from an Integrate instance onto the OSGi event bus as a Declarative
 * Services component. A caller asks support first, and handle is only meant for events that passed
 * it; handle wraps the event with its source instance and posts it asynchronously.
 */
package io.toro.coder.ipackage.core;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.EndpointEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EndpointEventHandler implements CoderEventHandler {

  @Reference
  private EventAdmin eventAdmin;

  /**
   * Accepts only EndpointEvent instances, which is what makes the unchecked cast in handle hold.
   */
  @Override
  public boolean support(IntegrateEvent event) {
    return event instanceof EndpointEvent;
  }

  @Override
  public void handle(IntegrateInstance integrateInstance, IntegrateEvent event) {
    // postEvent returns without waiting for subscribers; they read the wrapped event from the
    // "data" property of the "coder/integrate/endpoint" topic.
    eventAdmin.postEvent(new Event("coder/integrate/endpoint",
        ImmutableMap.of("data", new CoderIntegrateEvent(integrateInstance, (EndpointEvent) event))));
  }

}

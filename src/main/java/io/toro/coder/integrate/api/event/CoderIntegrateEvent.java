/*
 * Immutable pairing of a server event with its instance. The tests read it from the 'data'
 * property of the events the instance manager posts.
 */
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/**
 * A server event together with the instance whose server raised it.
 */
public class CoderIntegrateEvent<E extends IntegrateEvent> {
	private final IntegrateInstance instance;
	private final E event;

	public CoderIntegrateEvent(IntegrateInstance instance, E event) {
		this.instance = instance;
		this.event = event;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public E getEvent() {
		return event;
	}
}

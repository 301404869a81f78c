/*
 * Reports one change to the set of known instances, split into instances that were added,
 * connected, disconnected and removed.
 */
package io.toro.coder.integrate.api;

import java.util.List;

public class IntegrateInstanceChangedEvent {
	private final List<IntegrateInstance> added;
	private final List<IntegrateInstance> connected;
	private final List<IntegrateInstance> disconnected;
	private final List<IntegrateInstance> removed;

	/**
	 * The four lists are stored as given, not copied, so later changes the creator makes to them
	 * show through the getters.
	 */
	public IntegrateInstanceChangedEvent(List<IntegrateInstance> added, List<IntegrateInstance> connected,
			List<IntegrateInstance> disconnected, List<IntegrateInstance> removed) {
		this.added = added;
		this.connected = connected;
		this.disconnected = disconnected;
		this.removed = removed;
	}

	public List<IntegrateInstance> getAdded() {
		return added;
	}

	public List<IntegrateInstance> getConnected() {
		return connected;
	}

	public List<IntegrateInstance> getDisconnected() {
		return disconnected;
	}

	public List<IntegrateInstance> getRemoved() {
		return removed;
	}
}

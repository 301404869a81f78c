/*
 * Holds the known instances, finds one by name, and keeps the listeners that receive instance
 * change events.
 */
package io.toro.coder.integrate.api;

import java.util.List;
import java.util.Optional;

public interface IntegrateInstanceStore {
	List<IntegrateInstance> getInstances();

	Optional<IntegrateInstance> getInstanceByName(String name);

	void addIntegrateInstanceListener(IntegrateInstanceListener listener);

	void removeIntegrateInstanceListener(IntegrateInstanceListener listener);
}

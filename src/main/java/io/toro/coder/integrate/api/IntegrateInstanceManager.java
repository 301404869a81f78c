/*
 * Gives access to the instance store and to API factories for instances, chosen either by instance
 * or by a path whose first segment names the instance.
 */
package io.toro.coder.integrate.api;

import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Optional;

public interface IntegrateInstanceManager {
	IntegrateInstanceStore getIntegrateInstanceStore();

	/** Empty unless the instance is connected. */
	Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance);

	/** The first segment of the path names the instance. */
	Optional<IntegrateApiFactory> getApiFactoryFromPath(String path);
}

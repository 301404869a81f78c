/*
 * Callback through which an instance store announces instance changes.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {
	void handleChanges(IntegrateInstanceChangedEvent event);
}

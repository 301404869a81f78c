/*
 * Describes a configured Integrate server by its name, base URL and whether it is connected.
 */
package io.toro.coder.integrate.api;

/**
 * An Integrate server instance known to the IDE.
 */
public interface IntegrateInstance {
	String getName();

	/** The instance's base address, for instance "http://localhost:8080". */
	String getUrl();

	boolean isConnected();
}

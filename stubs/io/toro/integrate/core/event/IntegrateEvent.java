// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.event;

/** A change that a server announces. */
public interface IntegrateEvent {
}

// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.event;

import io.toro.integrate.core.ipackage.Package;

public record PackageEvent(Package.Event event, String packageName) implements IntegrateEvent {
}

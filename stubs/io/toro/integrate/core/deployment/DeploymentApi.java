// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.deployment;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

public interface DeploymentApi {
  /** Copies the package to the server at the destination. */
  CompletableFuture<Void> deployAsync(URI destination, String packageName, DeployParams deployParams);
}

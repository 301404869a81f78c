// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface EndpointApi {
  void startEndpoint(String packageName, String endpointName);

  void stopEndpoint(String packageName, String endpointName);

  void deleteEndpoint(String packageName, String endpointName);

  /** Adds the endpoint to the package, or replaces the one of the same name. */
  void saveEndpoint(String packageName, Endpoint endpoint);

  void writeEndpoints(Collection<Endpoint> endpoints, OutputStream out);

  List<Endpoint> readEndpoints(InputStream in) throws IOException;

  /** Completes exceptionally when the endpoint's configuration is incomplete. */
  CompletableFuture<Void> validateEndpointAsync(String packageName, Endpoint endpoint);
}

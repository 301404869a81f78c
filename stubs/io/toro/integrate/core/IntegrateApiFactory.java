// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core;

import io.toro.integrate.core.deployment.DeploymentApi;
import io.toro.integrate.core.endpoint.EndpointApi;
import io.toro.integrate.core.ipackage.PackageApi;

import java.net.URI;

/** The APIs of the server at an address, for a user. Each call is authenticated anew. */
public class IntegrateApiFactory {
  private final URI uri;
  private final String username;
  private final String password;

  public IntegrateApiFactory(URI uri, String username, String password) {
    this.uri = uri;
    this.username = username;
    this.password = password;
  }

  public PackageApi getPackageApi() {
    return server();
  }

  public EndpointApi getEndpointApi() {
    return server();
  }

  public DeploymentApi getDeploymentApi() {
    return server();
  }

  private InMemoryIntegrateServer server() {
    return InMemoryIntegrateServer.at(uri).authenticate(username, password);
  }
}

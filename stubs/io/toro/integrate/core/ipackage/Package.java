// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.ipackage;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.List;
import java.util.Map;

/** A package as the server holds it: the names of the packages it depends on, its state, properties and endpoints. */
public record Package(String name, String version, List<String> dependencies, boolean started,
    Map<String, String> properties, List<Endpoint> endpoints) {

  public enum Event { DISABLED, ENABLED, STARTED, STOPPED, ADDED, CONFIGURED, DELETED }

  public record Configuration(Map<String, String> properties) {
  }

  public record CreateRequest(String name, String marketplaceId, String version, boolean startOnCreate) {
    public static CreateRequest create(String name, String marketplaceId, String version, boolean startOnCreate) {
      return new CreateRequest(name, marketplaceId, version, startOnCreate);
    }
  }

  public Package {
    dependencies = List.copyOf(dependencies);
    properties = Map.copyOf(properties);
    endpoints = List.copyOf(endpoints);
  }

  public Package withStarted(boolean started) {
    return new Package(name, version, dependencies, started, properties, endpoints);
  }

  public Package withProperties(Map<String, String> properties) {
    return new Package(name, version, dependencies, started, properties, endpoints);
  }

  public Package withEndpoints(List<Endpoint> endpoints) {
    return new Package(name, version, dependencies, started, properties, endpoints);
  }
}

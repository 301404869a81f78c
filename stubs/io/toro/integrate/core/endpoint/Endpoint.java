// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.endpoint;

import java.util.Map;

/** An endpoint of a package. Its configuration is incomplete while a value is blank. */
public record Endpoint(String name, boolean started, Map<String, String> configuration) {
  public Endpoint {
    configuration = Map.copyOf(configuration);
  }

  public Endpoint withStarted(boolean started) {
    return new Endpoint(name, started, configuration);
  }
}

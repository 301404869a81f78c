// Stand-in for an Integrate instance as the IDE hands it in, a host program that is not rebuilt
// (see README): a name, an address, credentials and whether it is connected.
package io.toro.coder.host;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.IntegrateApiFactory;

import java.net.URI;

public class SimpleIntegrateInstance implements IntegrateInstance {
  private final String name;
  private final String url;
  private final String username;
  private final String password;
  private volatile boolean connected;

  public SimpleIntegrateInstance(String name, String url, String username, String password, boolean connected) {
    this.name = name;
    this.url = url;
    this.username = username;
    this.password = password;
    this.connected = connected;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  IntegrateApiFactory apiFactory() {
    return new IntegrateApiFactory(URI.create(url), username, password);
  }
}

// Stand-in for an Integrate server, which is not to be had (see README): it holds packages with
// their dependencies, state, properties and endpoints in memory, announces each change to its
// listeners, and answers at an address of this machine with its port.
package io.toro.integrate.core;

import io.toro.coder.core.util.URIUtil;
import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.deployment.DeploymentApi;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointApi;
import io.toro.integrate.core.event.EndpointEvent;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.PackageEvent;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.ipackage.PackageApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Packages travel as lines of tab-separated fields: "package", name, version and dependencies
 * joined by commas; then "property", key and value; and "endpoint", name and key=value fields.
 */
public class InMemoryIntegrateServer implements PackageApi, EndpointApi, DeploymentApi {
  private static final Map<Integer, InMemoryIntegrateServer> SERVERS = new ConcurrentHashMap<>();

  private final String username;
  private final String password;
  private final Map<String, Package> packages = new LinkedHashMap<>();
  private final List<Consumer<IntegrateEvent>> listeners = new CopyOnWriteArrayList<>();

  public InMemoryIntegrateServer(int port, String username, String password) {
    this.username = username;
    this.password = password;
    SERVERS.put(port, this);
  }

  /** The server on the address's port, when the address is one of this machine's. */
  public static InMemoryIntegrateServer at(URI uri) {
    InMemoryIntegrateServer server = SERVERS.get(uri.getPort());
    if (server == null || !URIUtil.isLocal(uri)) {
      throw new IllegalArgumentException("No Integrate server answers at " + uri);
    }
    return server;
  }

  InMemoryIntegrateServer authenticate(String username, String password) {
    if (!this.username.equals(username) || !this.password.equals(password)) {
      throw new AuthenticationException(String.format("Credentials of '%s' refused", username));
    }
    return this;
  }

  public void addListener(Consumer<IntegrateEvent> listener) {
    listeners.add(listener);
  }

  /** Puts a package on the server as though it had always been there: nothing is announced. */
  public synchronized void put(Package pckage) {
    packages.put(pckage.name(), pckage);
  }

  @Override
  public synchronized List<Package> getPackages() {
    return new ArrayList<>(packages.values());
  }

  @Override
  public void startPackage(String name) {
    change(get(name).withStarted(true), Package.Event.STARTED);
  }

  @Override
  public void stopPackage(String name) {
    change(get(name).withStarted(false), Package.Event.STOPPED);
  }

  @Override
  public void createPackage(Package.CreateRequest request) {
    change(new Package(request.name(), request.version(), List.of(), request.startOnCreate(), Map.of(), List.of()),
        Package.Event.ADDED);
  }

  @Override
  public synchronized Package configurePackage(String name, Package.Configuration configuration) {
    if (!packages.containsKey(name)) {
      return null;
    }
    return change(get(name).withProperties(configuration.properties()), Package.Event.CONFIGURED);
  }

  @Override
  public synchronized boolean deletePackage(String name) {
    if (!packages.containsKey(name) || get(name).started()) {
      return false;
    }
    packages.remove(name);
    announce(new PackageEvent(Package.Event.DELETED, name));
    return true;
  }

  @Override
  public synchronized void downloadPackages(Collection<String> names, boolean includeProperties, OutputStream out) {
    PrintWriter writer = new PrintWriter(out, false, StandardCharsets.UTF_8);
    for (String name : names) {
      Package pckage = get(name);
      writer.println(String.join("\t", "package", name, pckage.version(), String.join(",", pckage.dependencies())));
      if (includeProperties) {
        pckage.properties().forEach((key, value) -> writer.println(String.join("\t", "property", key, value)));
      }
      pckage.endpoints().forEach(endpoint -> writer.println(line(endpoint)));
    }
    writer.flush();
  }

  @Override
  public void uploadPackage(File file, boolean startOnUpload) {
    List<Package> uploaded = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(file.toPath())) {
        String[] fields = line.split("\t", -1);
        int last = uploaded.size() - 1;
        if (fields[0].equals("package")) {
          uploaded.add(new Package(fields[1], fields[2], fields[3].isEmpty() ? List.of() : List.of(fields[3].split(",")),
              startOnUpload, Map.of(), List.of()));
        } else if (fields[0].equals("property")) {
          Map<String, String> properties = new HashMap<>(uploaded.get(last).properties());
          properties.put(fields[1], fields[2]);
          uploaded.set(last, uploaded.get(last).withProperties(properties));
        } else if (fields[0].equals("endpoint")) {
          List<Endpoint> endpoints = new ArrayList<>(uploaded.get(last).endpoints());
          endpoints.add(endpoint(fields));
          uploaded.set(last, uploaded.get(last).withEndpoints(endpoints));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    uploaded.forEach(pckage -> change(pckage, Package.Event.ADDED));
  }

  @Override
  public void startEndpoint(String packageName, String endpointName) {
    saveEndpoint(packageName, endpoint(packageName, endpointName).withStarted(true));
  }

  @Override
  public void stopEndpoint(String packageName, String endpointName) {
    saveEndpoint(packageName, endpoint(packageName, endpointName).withStarted(false));
  }

  @Override
  public synchronized void deleteEndpoint(String packageName, String endpointName) {
    Endpoint endpoint = endpoint(packageName, endpointName);
    Package pckage = get(packageName);
    List<Endpoint> endpoints = new ArrayList<>(pckage.endpoints());
    endpoints.remove(endpoint);
    packages.put(packageName, pckage.withEndpoints(endpoints));
    announce(new EndpointEvent(packageName, endpoint));
  }

  @Override
  public synchronized void saveEndpoint(String packageName, Endpoint endpoint) {
    Package pckage = get(packageName);
    List<Endpoint> endpoints = new ArrayList<>(pckage.endpoints());
    endpoints.replaceAll(other -> other.name().equals(endpoint.name()) ? endpoint : other);
    if (!endpoints.contains(endpoint)) {
      endpoints.add(endpoint);
    }
    packages.put(packageName, pckage.withEndpoints(endpoints));
    announce(new EndpointEvent(packageName, endpoint));
  }

  @Override
  public void writeEndpoints(Collection<Endpoint> endpoints, OutputStream out) {
    PrintWriter writer = new PrintWriter(out, false, StandardCharsets.UTF_8);
    endpoints.forEach(endpoint -> writer.println(line(endpoint)));
    writer.flush();
  }

  @Override
  public List<Endpoint> readEndpoints(InputStream in) {
    return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
        .map(line -> line.split("\t", -1))
        .filter(fields -> fields[0].equals("endpoint"))
        .map(InMemoryIntegrateServer::endpoint)
        .collect(Collectors.toList());
  }

  @Override
  public CompletableFuture<Void> validateEndpointAsync(String packageName, Endpoint endpoint) {
    return CompletableFuture.runAsync(() -> {
      get(packageName);
      endpoint.configuration().forEach((key, value) -> {
        if (value.isBlank()) {
          throw new IllegalArgumentException(String.format("Endpoint '%s' has no value for '%s'", endpoint.name(), key));
        }
      });
    });
  }

  @Override
  public CompletableFuture<Void> deployAsync(URI destination, String packageName, DeployParams deployParams) {
    return CompletableFuture.runAsync(() -> at(destination).authenticate(deployParams.username(), deployParams.password())
        .change(get(packageName), Package.Event.ADDED));
  }

  private synchronized Package get(String name) {
    Package pckage = packages.get(name);
    if (pckage == null) {
      throw new IllegalArgumentException(String.format("No package '%s'", name));
    }
    return pckage;
  }

  private synchronized Endpoint endpoint(String packageName, String endpointName) {
    return get(packageName).endpoints().stream().filter(endpoint -> endpoint.name().equals(endpointName)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            String.format("No endpoint '%s' in package '%s'", endpointName, packageName)));
  }

  private synchronized Package change(Package pckage, Package.Event event) {
    packages.put(pckage.name(), pckage);
    announce(new PackageEvent(event, pckage.name()));
    return pckage;
  }

  private void announce(IntegrateEvent event) {
    listeners.forEach(listener -> listener.accept(event));
  }

  private static String line(Endpoint endpoint) {
    StringBuilder line = new StringBuilder("endpoint\t").append(endpoint.name());
    endpoint.configuration().forEach((key, value) -> line.append('\t').append(key).append('=').append(value));
    return line.toString();
  }

  private static Endpoint endpoint(String[] fields) {
    Map<String, String> configuration = new LinkedHashMap<>();
    for (int i = 2; i < fields.length; i++) {
      String[] entry = fields[i].split("=", 2);
      configuration.put(entry[0], entry[1]);
    }
    return new Endpoint(fields[1], false, configuration);
  }
}

// Stand-in for the IDE's IntegrateInstanceManager and IntegrateInstanceStore, a host program that
// is not rebuilt (see README): it holds the instances, tells its listeners of each change, and
// hands the events of the instances' servers to the CoderEventHandlers registered with it.
package io.toro.coder.host;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.integrate.core.InMemoryIntegrateServer;
import io.toro.integrate.core.IntegrateApiFactory;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Path;

public class SimpleIntegrateInstanceManager implements IntegrateInstanceManager, IntegrateInstanceStore {
  private final List<SimpleIntegrateInstance> instances = new CopyOnWriteArrayList<>();
  private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();
  private final List<CoderEventHandler> eventHandlers = new CopyOnWriteArrayList<>();

  @Override
  public IntegrateInstanceStore getIntegrateInstanceStore() {
    return this;
  }

  @Override
  public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
    return instance.isConnected() ? Optional.of(((SimpleIntegrateInstance) instance).apiFactory()) : Optional.empty();
  }

  @Override
  public Optional<IntegrateApiFactory> getApiFactoryFromPath(String path) {
    return getInstanceByName(Path.forPosix(path).segment(0)).flatMap(this::getApiFactory);
  }

  @Override
  public List<IntegrateInstance> getInstances() {
    return List.copyOf(instances);
  }

  @Override
  public Optional<IntegrateInstance> getInstanceByName(String name) {
    return instances.stream().filter(instance -> instance.getName().equals(name)).findFirst().map(IntegrateInstance.class::cast);
  }

  @Override
  public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
    listeners.remove(listener);
  }

  public void addEventHandler(CoderEventHandler eventHandler) {
    eventHandlers.add(eventHandler);
  }

  /** While the instance is held and connected, the first handler that supports an event of its server gets it. */
  public void add(SimpleIntegrateInstance instance) {
    instances.add(instance);
    InMemoryIntegrateServer.at(URI.create(instance.getUrl())).addListener(event -> {
      if (instances.contains(instance) && instance.isConnected()) {
        eventHandlers.stream().filter(handler -> handler.support(event)).findFirst()
            .ifPresent(handler -> handler.handle(instance, event));
      }
    });
    fire(new IntegrateInstanceChangedEvent(List.of(instance), List.of(), List.of(), List.of()));
  }

  public void remove(String name) {
    SimpleIntegrateInstance instance = instance(name);
    instances.remove(instance);
    fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(), List.of(instance)));
  }

  public void connect(String name) {
    SimpleIntegrateInstance instance = instance(name);
    instance.setConnected(true);
    fire(new IntegrateInstanceChangedEvent(List.of(), List.of(instance), List.of(), List.of()));
  }

  public void disconnect(String name) {
    SimpleIntegrateInstance instance = instance(name);
    instance.setConnected(false);
    fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(instance), List.of()));
  }

  private SimpleIntegrateInstance instance(String name) {
    return getInstanceByName(name).map(SimpleIntegrateInstance.class::cast).orElseThrow();
  }

  private void fire(IntegrateInstanceChangedEvent event) {
    listeners.forEach(listener -> listener.handleChanges(event));
  }
}

// Stand-in for the EventAdmin service of the OSGi framework that loads the plug-in, a host program
// that is not rebuilt (see README).
package io.toro.coder.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Each handler is registered with its topics, each a topic or a prefix ending in "/*". postEvent
 * delivers on one background thread in the order posted; sendEvent delivers before it returns.
 */
public class SimpleEventAdmin implements EventAdmin {
  private final List<Map.Entry<EventHandler, List<String>>> handlers = new CopyOnWriteArrayList<>();
  private final ExecutorService delivery = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "EventAdmin");
    thread.setDaemon(true);
    return thread;
  });

  public void register(EventHandler handler, String... topics) {
    handlers.add(Map.entry(handler, List.of(topics)));
  }

  @Override
  public void postEvent(Event event) {
    delivery.execute(() -> sendEvent(event));
  }

  @Override
  public void sendEvent(Event event) {
    String topic = event.getTopic();
    for (Map.Entry<EventHandler, List<String>> handler : handlers) {
      // A lone "*" here matches only the topic "*", unlike OSGi Event Admin, where it subscribes
      // to every topic; no event filter is applied either.
      if (handler.getValue().stream().anyMatch(filter -> filter.equals(topic)
          || filter.endsWith("/*") && topic.startsWith(filter.substring(0, filter.length() - 1)))) {
        handler.getKey().handleEvent(event);
      }
    }
  }
}

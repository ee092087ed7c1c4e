// Stand-in for the host product's event buses (voyager.api), which no registry serves.
package voyager.api.event;

import com.google.common.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoyagerEvents {
  private static final VoyagerEvents instance = new VoyagerEvents();

  private final Map<String, EventBus> buses = new ConcurrentHashMap<>();

  public static VoyagerEvents get() {
    return instance;
  }

  public EventBus bus(String name) {
    return buses.computeIfAbsent(name, EventBus::new);
  }
}

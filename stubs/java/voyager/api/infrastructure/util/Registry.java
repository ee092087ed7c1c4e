// Stand-in for the host product's service registry (voyager.api), which no registry serves.
package voyager.api.infrastructure.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {
  private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

  /**
   * One instance per class, made with its no-argument constructor on first use.
   */
  public static <T> T get(Class<T> type) {
    return type.cast(instances.computeIfAbsent(type, t -> {
      try {
        return t.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Unable to create " + t.getName(), ex);
      }
    }));
  }
}

// Stand-in for the host product's metrics (voyager.metrics), which no registry serves.
package voyager.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

public class VoyagerMetrics {
  private static final VoyagerMetrics instance = new VoyagerMetrics();

  private final MetricRegistry registry = new MetricRegistry();
  private final Config config = new Config();

  private VoyagerMetrics() {
    JmxReporter.forRegistry(registry).build().start();
  }

  public static VoyagerMetrics get() {
    return instance;
  }

  public MetricRegistry registry() {
    return registry;
  }

  public String name(String name) {
    return MetricRegistry.name("voyager", name);
  }

  public Config config() {
    return config;
  }

  public static class Config {
    /**
     * Set by the system property metrics.<name>.
     */
    public boolean isEnabled(String name, boolean value) {
      String v = System.getProperty("metrics." + name);
      return (v == null) ? value : Boolean.parseBoolean(v);
    }
  }
}

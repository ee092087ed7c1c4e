// Stand-in for the host product's site settings (voyager.common), which no registry serves.
package voyager.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import voyager.api.VoyagerFolderProperties;

/**
 * Keys in <data>/config/site.properties win over the system properties of the same name.
 */
public class SiteSettings {
  private final Properties props;

  private SiteSettings(Properties props) {
    this.props = props;
  }

  public static SiteSettings load() {
    return new SiteSettings(properties("site.properties"));
  }

  /**
   * The system properties, overridden by the named file in the config folder when it exists.
   */
  static Properties properties(String name) {
    Properties p = new Properties(System.getProperties());
    File dir = VoyagerFolderProperties.getConfigDir();
    File file = (dir == null) ? null : new File(dir, name);
    if (file != null && file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        p.load(in);
      }
      catch (IOException ex) {
        throw new UncheckedIOException("Unable to read " + file, ex);
      }
    }
    return p;
  }

  public int getPort() {
    return Integer.parseInt(props.getProperty("port", "8888"));
  }

  public String getHost() {
    return props.getProperty("host", "localhost");
  }

  public String getContext() {
    return props.getProperty("context", "/");
  }

  public boolean isNCSALoggingEnabled() {
    return Boolean.parseBoolean(props.getProperty("ncsa.logging", "false"));
  }
}

// Stand-in for the host product's folder settings (voyager.api), which no registry serves.
package voyager.api;

import java.io.File;

public class VoyagerFolderProperties {

  public static File getDataDir() {
    String dir = System.getProperty("data.dir");
    return (dir == null) ? null : new File(dir);
  }

  public static File getAppsDir() {
    return new File(System.getProperty("apps.dir", System.getProperty("user.dir")));
  }

  public static File getWebDir() {
    return new File(getAppsDir(), "web");
  }

  /**
   * Null without a data folder, as settings are read before the data folder is checked.
   */
  public static File getConfigDir() {
    return inData("config");
  }

  public static File getLogsDir() {
    return inData("logs");
  }

  public static File getMetaDir() {
    return inData("meta");
  }

  public static File getTempDir() {
    File temp = inData("temp");
    return (temp == null) ? new File(System.getProperty("java.io.tmpdir")) : temp;
  }

  public static int getDiscoveryPortOrDefault() {
    return Integer.getInteger("discovery.port", 8889);
  }

  private static File inData(String name) {
    File data = getDataDir();
    return (data == null) ? null : new File(data, name);
  }
}

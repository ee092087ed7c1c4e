// Stand-in for the host product's common runtime (voyager.common), which no registry serves.
package voyager.common;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import voyager.api.VoyagerFolderProperties;
import voyager.api.util.NamedThreadFactory;

public class VoyagerCommon {
  private static final Logger log = LoggerFactory.getLogger(VoyagerCommon.class);

  public static boolean RUNNING_AS_SERVICE = false;

  public static final ScheduledExecutorService scheduler =
      Executors.newScheduledThreadPool(1, new NamedThreadFactory("voyager-scheduler"));

  private static final VoyagerCommon instance = new VoyagerCommon();
  private static VoyagerURLs urls;

  public final String version;
  public final Date build_date;

  private VoyagerCommon() {
    Properties p = new Properties();
    try (InputStream in = VoyagerCommon.class.getResourceAsStream("version.properties")) {
      p.load(in);
    }
    catch (IOException ex) {
      throw new IllegalStateException("Unable to read the version", ex);
    }
    version = p.getProperty("version");
    build_date = Date.from(Instant.parse(p.getProperty("build.date")));
  }

  public static VoyagerCommon getInstance() {
    return instance;
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  public static void shutdown(int code) {
    System.exit(code);
  }

  public static ShutdownError shutdownError(String message) {
    return new ShutdownError(message);
  }

  public static void setURLs(VoyagerURLs u) {
    urls = u;
  }

  public static String getBaseURL() {
    return urls.base();
  }

  /**
   * The temp folder is only made inside an existing data folder: launch checks that one exists.
   */
  public static void setJVMTemDir() {
    File temp = VoyagerFolderProperties.getTempDir();
    temp.mkdir();
    System.setProperty("java.io.tmpdir", temp.getAbsolutePath());
  }

  public static void forceSystemUTF8() {
    System.setProperty("file.encoding", "UTF-8");
  }

  public static Map<String, Object> getSystemInfo() {
    Runtime rt = Runtime.getRuntime();
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    info.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    info.put("processors", rt.availableProcessors());
    info.put("memory.max", rt.maxMemory());
    info.put("memory.total", rt.totalMemory());
    info.put("memory.free", rt.freeMemory());
    return info;
  }

  public static void initGeoToolsReferencing() {
    System.setProperty("org.geotools.referencing.forceXY", "true");
  }

  /**
   * No icon ships with the launcher, so this is a blank 32x32 image unless one is added beside
   * this class as icon32.png.
   */
  public static Image loadIcon32_orCreate() {
    URL icon = VoyagerCommon.class.getResource("icon32.png");
    if (icon != null) {
      try {
        return ImageIO.read(icon);
      }
      catch (IOException ex) {
        log.warn("Unable to read {}", icon, ex);
      }
    }
    return new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
  }

  /**
   * Ends the process with 1 once the message is logged, written to the data folder and, on a
   * desktop, shown.
   */
  public static class ShutdownError {
    private final String message;
    private Throwable error;
    private File data;
    private Logger logger = log;
    private boolean popup;

    ShutdownError(String message) {
      this.message = message;
    }

    public ShutdownError error(Throwable t) {
      error = t;
      return this;
    }

    public ShutdownError data(File d) {
      data = d;
      return this;
    }

    public ShutdownError log(Logger l) {
      logger = l;
      return this;
    }

    public ShutdownError popup(boolean p) {
      popup = p;
      return this;
    }

    public void shutdown() {
      logger.error(message, error);
      if (data != null && data.isDirectory()) {
        try (PrintWriter w = new PrintWriter(new File(data, "shutdown-error.txt"), StandardCharsets.UTF_8.name())) {
          w.println(message);
          if (error != null) {
            error.printStackTrace(w);
          }
        }
        catch (IOException ex) {
          logger.warn("Unable to write the error to {}", data, ex);
        }
      }
      if (popup && !RUNNING_AS_SERVICE && !GraphicsEnvironment.isHeadless()) {
        JOptionPane.showMessageDialog(null, message, "Voyager Error", JOptionPane.ERROR_MESSAGE);
      }
      System.exit(1);
    }
  }
}

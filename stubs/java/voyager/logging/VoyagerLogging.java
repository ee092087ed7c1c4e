// Stand-in for the host product's logging set-up (voyager.logging), which no registry serves.
package voyager.logging;

import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class VoyagerLogging {

  /**
   * Switches log4j2 to the log4j2.xml beside this class: the console and <data>/logs/voyager.log.
   */
  public static void boot() {
    try {
      LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      ctx.setConfigLocation(VoyagerLogging.class.getResource("log4j2.xml").toURI());
    }
    catch (URISyntaxException ex) {
      throw new IllegalStateException(ex);
    }
  }
}

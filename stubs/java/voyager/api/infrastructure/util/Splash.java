// Stand-in for the host product's splash holder (voyager.api), which no registry serves.
package voyager.api.infrastructure.util;

import java.awt.GraphicsEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Splash {
  public static final Logger log = LoggerFactory.getLogger(Splash.class);

  private static DefaultScreen screen = new DefaultScreen();

  public static DefaultScreen screen() {
    return screen;
  }

  public static void setScreen(DefaultScreen s) {
    screen = s;
  }

  public static boolean headless() {
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * Shows no window: messages only go to the log.
   */
  public static class DefaultScreen {
    public void show(String message) {
      log.info("[splash] {}", message);
    }

    public void hide() {
      log.debug("[splash] hide");
    }
  }
}

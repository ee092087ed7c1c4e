// Stand-in for the host product's stream-to-log bridge (voyager.logging), which no registry serves.
package voyager.logging.log4j;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Logs each line written to it, prefixed with the stream's name.
 */
public class LoggingOutputStream extends OutputStream {
  private final Logger logger;
  private final Level level;
  private final String name;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  public LoggingOutputStream(Logger logger, Level level, String name) {
    this.logger = logger;
    this.level = level;
    this.name = name;
  }

  @Override
  public synchronized void write(int b) {
    if (b == '\n') {
      String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
      line.reset();
      logger.log(level, "{}: {}", name, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
    }
    else {
      line.write(b);
    }
  }
}

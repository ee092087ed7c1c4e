// Stand-in for the host product's start-up error event (voyager.common), which no registry serves.
package voyager.common;

/**
 * Posted on the "core" bus when part of the web app fails while the server starts.
 */
public class StartupError {
  public final String message;
  public final Throwable error;

  public StartupError(String message, Throwable error) {
    this.message = message;
    this.error = error;
  }
}

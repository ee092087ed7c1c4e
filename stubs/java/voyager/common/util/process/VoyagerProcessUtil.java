// Stand-in for the host product's process tools (voyager.common), which no registry serves.
package voyager.common.util.process;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoyagerProcessUtil {
  private static final Logger log = LoggerFactory.getLogger(VoyagerProcessUtil.class);

  /**
   * Ends every other process whose executable lies under the folder, and returns how many.
   */
  public static int killall(String folder) throws IOException {
    Path root = Paths.get(folder).toRealPath();
    long self = ProcessHandle.current().pid();
    int count = 0;
    for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
      String exe = p.info().command().orElse(null);
      if (p.pid() != self && exe != null && Paths.get(exe).startsWith(root)) {
        log.info("Killing {} {}", p.pid(), exe);
        p.destroy();
        count++;
      }
    }
    return count;
  }
}

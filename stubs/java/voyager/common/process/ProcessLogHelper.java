// Stand-in for the host product's process inspection (voyager.common), which no registry serves.
package voyager.common.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import voyager.api.process.ProcessSetupInfo;

public class ProcessLogHelper {

  /**
   * The executable and the whole argv, argv[0] included, of a running process.
   */
  public static ProcessSetupInfo getSetup(long pid) {
    ProcessHandle.Info info = ProcessHandle.of(pid)
        .orElseThrow(() -> new IllegalArgumentException("No process: " + pid)).info();
    String exe = info.command().orElseThrow(() -> new IllegalStateException("Unknown executable: " + pid));
    List<String> argv = new ArrayList<>();
    argv.add(exe);
    argv.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
    return new ProcessSetupInfo(exe, argv.toArray(new String[argv.size()]));
  }
}

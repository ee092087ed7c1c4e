// Stand-in for the host product's process inspection (voyager.common), which no registry serves.
package voyager.common.process;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import voyager.api.process.ProcessSetupInfo;

public class ProcessLogHelper {

  /**
   * The executable and the whole argv, argv[0] included, of a running process. Where /proc has
   * the argv it is read from there, as ProcessHandle gives no arguments past a page of them.
   */
  public static ProcessSetupInfo getSetup(long pid) {
    ProcessHandle.Info info = ProcessHandle.of(pid)
        .orElseThrow(() -> new IllegalArgumentException("No process: " + pid)).info();
    String exe = info.command().orElseThrow(() -> new IllegalStateException("Unknown executable: " + pid));
    try {
      byte[] cmdline = Files.readAllBytes(Paths.get("/proc", String.valueOf(pid), "cmdline"));
      return new ProcessSetupInfo(exe, new String(cmdline, StandardCharsets.UTF_8).split("\0"));
    }
    catch (IOException ex) {
      // no /proc here
    }
    List<String> argv = new ArrayList<>();
    argv.add(exe);
    argv.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
    return new ProcessSetupInfo(exe, argv.toArray(new String[argv.size()]));
  }
}

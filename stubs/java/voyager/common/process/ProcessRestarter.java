// Stand-in for the host product's restart type (voyager.common), which no registry serves.
package voyager.common.process;

import voyager.common.exec.CommandLine;

public interface ProcessRestarter {
  void restart(String reason);

  CommandLine getCurrentCommandLine();
}

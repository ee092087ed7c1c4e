// Stand-in for the host product's process description (voyager.api), which no registry serves.
package voyager.api.process;

public class ProcessSetupInfo {
  private final String exe;
  private final String[] args;

  /**
   * args is the whole argv, argv[0] included.
   */
  public ProcessSetupInfo(String exe, String[] args) {
    this.exe = exe;
    this.args = args;
  }

  public String getExe() {
    return exe;
  }

  public String[] getArgs() {
    return args;
  }
}

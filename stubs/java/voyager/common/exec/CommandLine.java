// Stand-in for the host product's command line type (voyager.common), over commons-exec's.
package voyager.common.exec;

public class CommandLine extends org.apache.commons.exec.CommandLine {
  public CommandLine(String executable) {
    super(executable);
  }
}

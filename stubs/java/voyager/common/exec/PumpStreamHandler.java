// Stand-in for the host product's stream pump (voyager.common), over commons-exec's.
package voyager.common.exec;

import java.io.OutputStream;

public class PumpStreamHandler extends org.apache.commons.exec.PumpStreamHandler {
  public PumpStreamHandler(OutputStream out, OutputStream err) {
    super(out, err);
  }
}

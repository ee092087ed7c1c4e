// Stand-in for the host product's native process helpers (voyager.common), which no registry serves.
package voyager.common;

import java.util.Map;

import org.hyperic.sigar.Sigar;

public class VoyagerJNI {

  public static long getPID() {
    return ProcessHandle.current().pid();
  }

  /**
   * The class whose main method the "main" thread runs, or null when that thread has ended.
   */
  public static String getMainClassName() {
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      StackTraceElement[] stack = e.getValue();
      if ("main".equals(e.getKey().getName()) && stack.length > 0) {
        return stack[stack.length - 1].getClassName();
      }
    }
    return null;
  }

  /**
   * Needs sigar's native library, which is only loaded on Windows.
   */
  public static Sigar sigar() {
    return new Sigar();
  }
}

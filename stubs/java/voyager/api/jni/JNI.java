// Stand-in for the host product's native platform name (voyager.api), which no registry serves.
package voyager.api.jni;

public class JNI {
  public static final String ARCH = System.getProperty("os.name") + " " + System.getProperty("os.arch");
}

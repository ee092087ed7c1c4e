// Stand-in for the host product's Windows kernel32 binding (voyager.common), over JNA; Windows only.
package voyager.common.platform.win;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32_Ex extends StdCallLibrary {
  Kernel32_Ex INSTANCE = Native.load("kernel32", Kernel32_Ex.class);

  int SetErrorMode(int mode);
}

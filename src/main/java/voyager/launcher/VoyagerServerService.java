/*
 * Runs the launcher as a background service with no user interface: it opens no window, and both
 * start hooks do nothing. Startup errors go through VoyagerCommon's shutdown builder with this
 * launcher's log and data.
 */
package voyager.launcher;

import java.io.IOException;

import voyager.common.VoyagerCommon;

public class VoyagerServerService extends VoyagerLauncher {

  @Override
  public boolean openVoyagerWindow(String url) {
    return false;
  }

  @Override
  public void beforeServerStarts() throws IOException {
    // ignore for now
  }

  @Override
  public void afterServerStarts() {
    // nothing for now
  }

  @Override
  public void shutdownWithError(String msg, Throwable t) {
    VoyagerCommon.shutdownError( msg ).error( t ).log( this.log ).data(this.data).shutdown();
  }

  public static void main(String[] args) {
    // Sets the global service flag before init runs.
    VoyagerCommon.RUNNING_AS_SERVICE = true;
    VoyagerServerService init = new VoyagerServerService();
    init.init(args);
  }
}

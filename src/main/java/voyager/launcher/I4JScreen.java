/*
 * Passes splash-screen messages and hide requests to the install4j launcher splash screen as well
 * as to the default screen, and can report whether the install4j splash API is on the classpath.
 */
package voyager.launcher;

import com.install4j.api.launcher.SplashScreen;

import voyager.api.infrastructure.util.Splash;

public class I4JScreen extends Splash.DefaultScreen {
  public I4JScreen() {
  }

  /**
   * Probes by loading the class by name, so a missing install4j runtime gives false instead of a
   * linkage error.
   */
  public boolean available()
  {
    try {
      Class.forName( "com.install4j.api.launcher.SplashScreen" );
      return true;
    }
    catch( ClassNotFoundException ex ) {}
    return false;
  }

  @Override
  public void hide( )
  {
    super.hide();
    try {
      SplashScreen.hide();
    }
    catch( Exception e ) {
      e.printStackTrace();
    }
  }

  @Override
  public void show(String message) {
    try {
      super.show(message);
      SplashScreen.writeMessage( message );
    }
    catch( Exception e ) {
      Splash.log.warn( "error", e );
    }
  }
}

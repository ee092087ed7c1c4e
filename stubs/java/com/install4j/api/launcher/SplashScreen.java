// Plain stand-in for the install4j launcher's splash screen, which no registry serves: it prints what it is given.
package com.install4j.api.launcher;

public class SplashScreen {

  public static void writeMessage(String message) {
    System.out.println("[install4j splash] " + message);
  }

  public static void hide() {
    System.out.println("[install4j splash] hide");
  }
}

/*
 * Runs the server launcher as a desktop app, with a system tray icon and a browser window. Loading
 * the class sets Swing popup behaviour and the Nimbus look. The constructor installs a splash
 * screen when one is available. Once the server is up, afterServerStarts either only logs the
 * address when headless, or, on the Swing event thread, opens the browser and builds the tray menu
 * and icon, then hides the splash. main picks the service launcher instead when "--service" is
 * passed.
 */
package voyager.launcher;

import com.google.common.base.Strings;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import voyager.api.VoyagerFolderProperties;
import voyager.api.infrastructure.util.Splash;
import voyager.common.VoyagerCommon;
import voyager.common.license.License;
import voyager.common.license.v13.VoyagerLicenseManager;

public class VoyagerServer extends VoyagerLauncher {

  static {
    // Runs once when the class loads, ahead of any constructor. It stops Swing from shifting
    // popups to keep them on screen.
    System.setProperty("javax.swing.adjustPopupLocationToFit", "false");
    setNimbusLookAndFeel();
  }

  // =====================================================================
  // Instance fields

  protected TrayIcon trayIcon;

  /**
   * The splash screen is only replaced when I4JScreen reports it is available; otherwise Splash
   * keeps whatever screen it already had.
   */
  public VoyagerServer() {
    I4JScreen screen = new I4JScreen();
    if (screen.available()) {
      Splash.setScreen(screen);
    }
  }

  // =====================================================================
  // Static things

  public static void setNimbusLookAndFeel() {
    // Matches installed look and feels by display name and stops at the first "Nimbus". Any
    // failure is printed and not rethrown, so startup goes on with the current look.
    try {
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Returns false, after logging a warning, when the URL is not a valid URI or desktop browsing
   * fails or is unsupported; otherwise the system browser is asked to show it.
   */
  @Override
  public boolean openVoyagerWindow( String url ) {
    try {
      Desktop.getDesktop().browse( new URI( url ) );
      return true;
    } catch ( Exception ex ) {
      log.warn( "Error opening {}", url, ex );
    }
    return false;
  }

  /**
   * Opens a file or folder with its desktop handler instead of the browser; the Locate submenu
   * uses this for the install, data and other folders.
   */
  public boolean openOnDesktop( File url ) {
    try {
      log.info( "Open on Desktop: {}", url );
      Desktop.getDesktop().open( url );
      return true;
    } catch ( Exception ex ) {
      log.warn( "Error opening {}", url, ex );
    }
    return false;
  }

  @Override
  public void beforeServerStarts() throws IOException {
    // ignore for now
  }

  @Override
  protected void afterServerStarts() {
    final String url = urls.base();
    // gotopath is appended with no separator, so it must carry its own leading characters relative
    // to the base URL.
    final String goTo = (this.gotopath != null) ? (url + gotopath) : url;

    // In headless mode nothing graphical is attempted: only the address is logged.
    if (Splash.headless()) {
      log.info("Voyager running and available at {}", goTo);
      return; // no tray icons etc
    }

    // Browser, menu and tray work is posted to the Swing event thread, so this method returns
    // before any of it has run.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        Splash.screen().show("opening voyager window");

        openVoyagerWindow(goTo);

        Splash.screen().show("Initializing Menu");

        // Create a pop-up menu components
        PopupMenu popup = createPopupMenu();

        try {
          final SystemTray tray = SystemTray.getSystemTray();
          Image image = VoyagerCommon.loadIcon32_orCreate();

          // The discovery port is added to the shared ports map before the map's text form becomes
          // a tooltip line.
          ports.put("discovery", VoyagerFolderProperties.getDiscoveryPortOrDefault());

          License lic = VoyagerLicenseManager.get().getCurrentLicense();
          // The tooltip is built line by line: name, then version plus the licence product when a
          // licence exists, then ports, then the base URL when it is neither null nor empty.
          String ttip = "Voyager Server" + "\n" + VoyagerCommon.getInstance().version;
          if (lic != null) {
            ttip += " : " + lic.getProduct();
          }
          ttip += "\n" + ports;

          if (!Strings.isNullOrEmpty(url)) {
            ttip += "\n" + url;
          }

          trayIcon = new TrayIcon(image, ttip, popup);
          trayIcon.setImageAutoSize(true);
          // Activating the icon itself opens the plain base URL, not goTo.
          trayIcon.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              openVoyagerWindow(url);
            }
          });
          tray.add(trayIcon);
        } catch (AWTException | UnsupportedOperationException e) {
          // Covers a failed tray add and a platform with no system tray; the error is only
          // reported, so startup carries on without an icon.
          System.err.println("TrayIcon could not be added.");
          log.error("Unable to load tray icon", e);
        }

        // The splash is hidden whether or not the tray icon was added, because AWTException and a
        // missing system tray are caught above.
        Splash.screen().show("Initializing Voyager");
        Splash.screen().hide();
      }
    });
  }

  /**
   * Does nothing when no tray icon was created, for example in headless mode or when getSystemTray
   * threw.
   */
  protected void showVoyagerRunningBaloon() {
    if (trayIcon != null) {
      trayIcon.displayMessage("Voyager is still running.",
          "Voyager will continue running in the background so that indexing completes normally."
              + "To shutdown, right-click and select 'Shutdown'.\n\n",
          TrayIcon.MessageType.INFO);
    }
  }

  /**
   * The skip set makes each directory appear once: File equality compares paths, so if Data and
   * Meta resolve to the same folder, only the first label, "Data", gets an entry. The submenu and
   * its one item, which shows the absolute path, share a listener that opens the folder later on
   * the event thread.
   */
  private void make(String name, final File dir, Set<File> skip, PopupMenu menu) {
    if (skip.contains(dir)) {
      return;
    }
    skip.add(dir);
    ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            openOnDesktop(dir);
          }
        });
      }
    };

    PopupMenu item = new PopupMenu(name);
    item.addActionListener(listener);

    MenuItem sub = new MenuItem(dir.getAbsolutePath());
    sub.addActionListener(listener);
    item.add(sub);
    menu.add(item);
  }

  private PopupMenu getFolderSubMenu() {
    final PopupMenu menu = new PopupMenu("Locate");
    Set<File> skip = new HashSet<File>();
    // The order of these calls decides which label wins when two folder properties point at the
    // same directory.
    make("Install", VoyagerFolderProperties.getAppsDir(), skip, menu);
    make("Data", VoyagerFolderProperties.getDataDir(), skip, menu);
    make("Meta", VoyagerFolderProperties.getMetaDir(), skip, menu);
    make("Logs", VoyagerFolderProperties.getLogsDir(), skip, menu);
    make("Config", VoyagerFolderProperties.getConfigDir(), skip, menu);
    return menu;
  }

  /**
   * Explore opens VoyagerCommon.getBaseURL() directly, while Manage Voyager defers opening
   * urls.base() + "manage/" to the event thread. Shutdown hands off to showShutdownPopup.
   */
  private PopupMenu createPopupMenu() {
    // Create a pop-up menu components
    ActionListener openVoyagerAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        openVoyagerWindow(VoyagerCommon.getBaseURL());
      }
    };

    MenuItem itemShow = new MenuItem("Explore");
    MenuItem itemManage = new MenuItem("Manage Voyager");
    MenuItem itemExit = new MenuItem("Shutdown");

    itemShow.addActionListener(openVoyagerAction);
    itemManage.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            openVoyagerWindow(urls.base() + "manage/");
          }
        });
      }
    });

    itemExit.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showShutdownPopup();
      }
    });

    final PopupMenu popup = new PopupMenu();
    popup.add(itemShow);
    popup.add(itemManage);
    popup.add(getFolderSubMenu());
    popup.addSeparator();
    popup.add(itemExit);
    return popup;
  }

  /**
   * Any "--service" argument swaps in the service launcher. The desktop constructor has already
   * run by then, so the splash setup still happens.
   */
  public static void main( final String[] args ) {
    VoyagerLauncher init = new VoyagerServer();
    if (args != null && args.length > 0) {
      for (String v : args) {
        // For now we only support the --service command
        if ("--service".equals(v)) {
          init = new VoyagerServerService();
        }
      }
    }
    init.init(args);
  }
}

/*
 * Starts the launcher in a child JVM through Launch and checks what a desktop start leaves behind.
 * A headless start must write the profile page and a generated stop key to the server log. On an X
 * display, the start must show the splash and tray messages, and a second start must find the
 * first instance. Each test waits on the ?VOYAGERINFO URL before it reads output, then stops the
 * server over HTTP with its stop key and expects exit code 0.
 */
package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DesktopStartTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void headlessStartLogsTheProfilePageAndStopsWithTheGeneratedKey() throws Exception {
    File data = tmp.newFolder("data");
    // The space in the name tests encoding: URLEncoder turns "/t/my search.vprofile" into
    // "%2Ft%2Fmy+search.vprofile" in the expected page URL.
    File profile = tmp.newFile("my search.vprofile");
    int port = Launch.freePort();
    String base = "http://localhost:" + port + "/";
    try (Launch launch = new Launch(tmp.newFile(), Arrays.asList("-Ddata.dir=" + data, "-Dport=" + port),
        VoyagerServer.class.getName(), profile.getPath())) {
      launch.await(base + "?VOYAGERINFO");
      String log = Launch.text(new File(data, "logs/voyager.log"));
      String page = base + "manage/settings/profiles?load=" + URLEncoder.encode(profile.getAbsolutePath(), "utf-8");
      // The log line can be written after the URL first answers, so the log is read again every
      // 100 ms for at most 5 seconds.
      for (int i = 0; i < 50 && !log.contains("running and available"); i++) {
        Thread.sleep(100);
        log = Launch.text(new File(data, "logs/voyager.log"));
      }
      assertTrue(log, log.contains("Voyager running and available at " + page));

      // No -Dstop.key is passed, so the key is only known from this log line; \w+ takes letters,
      // digits and underscores.
      Matcher key = Pattern.compile("Generating stop key: (\\w+)").matcher(log);
      assertTrue(log, key.find());
      assertEquals(200, Launch.post(base + "shutdown?token=" + key.group(1)));
      assertEquals(0, launch.exit(30));
    }
  }

  @Test
  public void aDisplayWithoutTrayOrBrowserStillEndsTheSplashAndFindsTheRunningInstance() throws Exception {
    // With -displayfd 1, Xvfb picks a free display and writes its number to standard output, which
    // the next line reads.
    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").redirectError(Redirect.DISCARD).start();
    try {
      String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
      int port = Launch.freePort();
      String base = "http://localhost:" + port + "/";
      File data = tmp.newFolder("data");
      try (Launch launch = new Launch(tmp.newFile(), display, Arrays.asList("-Ddata.dir=" + data,
          "-Dport=" + port, "-Dstop.key=k"), VoyagerServer.class.getName())) {
        launch.await(base + "?VOYAGERINFO");
        // The splash message goes to the child's output file, not the server log, and may come
        // after the URL answers, so it is polled for up to 5 seconds.
        for (int i = 0; i < 50 && !launch.output().contains("[install4j splash] Initializing Voyager"); i++) {
          Thread.sleep(100);
        }
        assertTrue(launch.output(), launch.output().contains("[install4j splash] Initializing Voyager"));
        assertTrue(launch.output(), launch.output().contains("Unable to load tray icon"));
        // Uses the same data folder and port as the running instance; this start must end by
        // itself with 0 and report the existing URL.
        try (Launch second = new Launch(tmp.newFile(), display, Arrays.asList("-Ddata.dir=" + data, "-Dport=" + port),
            VoyagerServer.class.getName())) {
          assertEquals(second.output(), 0, second.exit(30));
          assertTrue(second.output(), second.output().contains("Already Running: " + base));
        }
        assertEquals(200, Launch.post(base + "shutdown?token=k"));
        assertEquals(0, launch.exit(30));
      }
    }
    finally {
      xvfb.destroy();
    }
  }
}

package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
    File profile = tmp.newFile("my search.vprofile");
    int port = Launch.freePort();
    String base = "http://localhost:" + port + "/";
    try (Launch launch = new Launch(tmp.newFile(), Arrays.asList("-Ddata.dir=" + data, "-Dport=" + port),
        VoyagerServer.class.getName(), profile.getPath())) {
      launch.await(base + "?VOYAGERINFO");
      String log = Launch.text(new File(data, "logs/voyager.log"));
      String page = base + "manage/settings/profiles?load=" + URLEncoder.encode(profile.getAbsolutePath(), "utf-8");
      for (int i = 0; i < 50 && !log.contains("running and available"); i++) {
        Thread.sleep(100);
        log = Launch.text(new File(data, "logs/voyager.log"));
      }
      assertTrue(log, log.contains("Voyager running and available at " + page));

      Matcher key = Pattern.compile("Generating stop key: (\\w+)").matcher(log);
      assertTrue(log, key.find());
      assertEquals(200, Launch.post(base + "shutdown?token=" + key.group(1)));
      assertEquals(0, launch.exit(30));
    }
  }
}

/*
 * Checks the launcher's restart and kill modes from outside. One test asks a running service to
 * restart and follows the new java process it spawns; the other runs --kill and checks which
 * processes survive. Process handles and their descendants are used to find and end children, so
 * both tests need a system that reports process command lines.
 */
package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voyager.common.process.ProcessLogHelper;

public class RestartTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Started with an agent and the restart flag already set, as a restarted server would be.
   */
  @Test
  public void restartStartsTheSameCommandLineAndTheOldProcessExits() throws Exception {
    File data = tmp.newFolder("data");
    int port = Launch.freePort();
    String base = "http://localhost:" + port + "/";
    ProcessHandle restarted = null;
    // The debug agent and the restart flag are what a restarted server would carry; address port 0
    // lets the agent pick any free port.
    try (Launch launch = Launch.service(tmp.getRoot(), "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
        "-Disrestart=true", "-Ddata.dir=" + data, "-Dport=" + port, "-Dstop.key=key")) {
      launch.await(base + "?VOYAGERINFO");
      assertEquals(200, Launch.post(base + "manage/restart?reason=testing"));
      // The new JVM is found as a descendant whose command ends in /java, polled every 100 ms
      // until it appears or the old process ends.
      while (restarted == null && launch.process.isAlive()) {
        Thread.sleep(100);
        restarted = launch.process.descendants().filter(p -> p.info().command().orElse("").endsWith("/java"))
            .findFirst().orElse(null);
      }
      assertEquals(0, launch.exit(30));
      List<String> args = Arrays.asList(ProcessLogHelper.getSetup(restarted.pid()).getArgs());
      // The restart flag must be the second argument and appear only once, and no -agentlib
      // argument may remain in the new command line.
      assertEquals(args.toString(), "-Disrestart=true", args.get(1));
      assertEquals(args.toString(), 1, Collections.frequency(args, "-Disrestart=true"));
      assertTrue(args.toString(), args.stream().noneMatch(a -> a.startsWith("-agentlib")));

      File log = new File(data, "logs/voyager.log");
      // The restarted child writes to the server log, not to the Launch output file, so the log is
      // passed as the file to show on failure.
      Launch.await(restarted, base + "?VOYAGERINFO", log);
      String text = Launch.text(log);
      assertTrue(text, text.contains("[index history] Restart Voyager :: testing"));
      assertTrue(text, text.contains("[Restart] Restart Voyager testing"));
      assertTrue(text, text.contains("Restart Requested. PID=" + restarted.pid()));
      assertEquals(200, Launch.post(base + "shutdown?token=key"));
      restarted.onExit().get(30, TimeUnit.SECONDS);
    }
    finally {
      if (restarted != null) {
        restarted.destroyForcibly();
      }
    }
  }

  @Test
  public void killEndsTheProcessesUnderTheAppsFolder() throws Exception {
    File bin = tmp.newFolder("apps", "bin");
    File sleep = new File(bin, "sleep");
    // A copy under the apps folder and the system binary run the same program, so only the path
    // decides which one --kill ends and which survives.
    Files.copy(new File("/bin/sleep").toPath(), sleep.toPath());
    sleep.setExecutable(true);
    Process inside = new ProcessBuilder(sleep.getPath(), "300").start();
    Process outside = new ProcessBuilder("/bin/sleep", "300").start();
    try (Launch kill = new Launch(tmp.newFile(), Arrays.asList("-Dapps.dir=" + bin.getParent()),
        VoyagerServer.class.getName(), "--kill")) {
      assertEquals(0, kill.exit(30));
      assertTrue(kill.output(), kill.output().contains("Killed: 1 processes"));
      assertTrue(inside.waitFor(10, TimeUnit.SECONDS));
      assertTrue(outside.isAlive());
    }
    finally {
      inside.destroyForcibly();
      outside.destroyForcibly();
    }
  }
}

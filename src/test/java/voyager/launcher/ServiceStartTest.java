/*
 * Starts the launcher in --service mode through Launch and checks three things. It must serve the
 * web folder and stop with the key. It must end early when an instance already answers at the same
 * URL. It must end before the server starts when the settings are wrong. VERSION, the version the
 * launcher reports, is compared with what ?VOYAGERINFO returns.
 */
package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voyager.common.VoyagerCommon;

public class ServiceStartTest {
  static final String VERSION = VoyagerCommon.getInstance().version;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void serviceServesTheWebFolderAndStopsWithTheKey() throws Exception {
    // The web folder is apps/web, so apps.dir points at its parent.
    File web = tmp.newFolder("apps", "web");
    Files.write(new File(web, "index.html").toPath(), "<h1>web folder</h1>".getBytes(StandardCharsets.UTF_8));
    File data = tmp.newFolder("data");
    int port = Launch.freePort();
    String base = "http://localhost:" + port + "/";
    try (Launch launch = Launch.service(tmp.getRoot(), "-Ddata.dir=" + data, "-Dport=" + port, "-Dstop.key=secret",
        "-Dapps.dir=" + web.getParent())) {
      assertEquals("{\"version\":\"" + VERSION + "\"}", launch.await(base + "?VOYAGERINFO"));
      assertEquals("<h1>web folder</h1>", Launch.get(base));

      // A wrong token is refused with 401 and the server keeps answering; only the configured key
      // stops it.
      assertEquals(401, Launch.post(base + "shutdown?token=wrong"));
      assertNotNull(Launch.get(base + "?VOYAGERINFO"));
      assertEquals(200, Launch.post(base + "shutdown?token=secret"));
      assertEquals(0, launch.exit(30));
    }
    String log = Launch.text(new File(data, "logs/voyager.log"));
    assertTrue(log, log.contains(">>> SERVER STARTED <<<"));
    // Text printed to standard output, such as the splash message, is copied into the server log
    // with a "stdout: " prefix.
    assertTrue("stdout goes to the log", log.contains("stdout: [install4j splash] Server Configured"));
  }

  @Test
  public void anInstanceAtTheSameUrlEndsTheStart() throws Exception {
    File data = tmp.newFolder("data");
    // A plain HTTP server on a free loopback port plays an instance that answers with the version
    // in answer[0]; the one-element array lets the handler see the later change.
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String[] answer = { VERSION };
    other.createContext("/", x -> {
      byte[] body = ("{\"version\":\"" + answer[0] + "\"}").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    other.start();
    try {
      String port = "-Dport=" + other.getAddress().getPort();
      try (Launch same = Launch.service(tmp.newFolder("same"), "-Ddata.dir=" + data, port)) {
        // With the same version, the new start treats the server as itself already running and
        // ends with 0.
        assertEquals(0, same.exit(30));
        assertTrue(same.output(), same.output().contains("Already Running: http://localhost:"));
      }
      // A different version makes the next start fail with a non-zero code and a message naming
      // both versions.
      answer[0] = "0.0.1";
      try (Launch different = Launch.service(tmp.newFolder("different"), "-Ddata.dir=" + data, port)) {
        assertNotEquals(0, different.exit(30));
        assertTrue(different.output(), different.output().contains("A different version of voyager is already running: 0.0.1 != " + VERSION));
      }
    }
    finally {
      other.stop(0);
    }
  }

  @Test
  public void startupErrorsEndTheProcessBeforeTheServerStarts() throws Exception {
    // Each row holds the expected message, then one or two jvm arguments; "-Dx=y" fills the second
    // slot when a row has only one. /proc/1 exists but is not writable, so the write check fails
    // rather than the existence check.
    String[][] cases = {
        { "missing required property: data.dir", "-Dport=1" },
        { "data.dir does not exists: '" + tmp.getRoot() + "/none'", "-Ddata.dir=" + tmp.getRoot() + "/none" },
        { "Check write permissions for data directory: /proc/1", "-Ddata.dir=/proc/1" },
        { "Voyager no longer supports AJP", "-Ddata.dir=" + tmp.getRoot(), "-Dport.ajp=8009" },
    };
    for (String[] c : cases) {
      int port = Launch.freePort();
      try (Launch launch = Launch.service(tmp.newFolder(), c[1], c.length > 2 ? c[2] : "-Dx=y", "-Dport=" + port)) {
        assertNotEquals(c[0], 0, launch.exit(30));
        assertTrue(launch.output(), launch.output().contains(c[0]));
        // The absence of the start banner proves each error ends the process before the server
        // starts.
        assertTrue(launch.output(), !launch.output().contains("STARTING VOYAGER"));
      }
    }
  }
}

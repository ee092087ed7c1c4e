/*
 * Runs the launcher's main class in a child JVM with the test's own java binary and classpath, and
 * merges its stdout and stderr into one file that tests read with output(). Tests start a child,
 * poll await until an HTTP URL answers and use exit to wait for the end. They rely on close,
 * called by try-with-resources, to kill the child if a test fails midway.
 */
package voyager.launcher;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * The launcher in a child JVM on the test classpath, its output in a file.
 */
class Launch implements AutoCloseable {
  final Process process;
  final File out;

  Launch(File out, List<String> jvm, String main, String... args) throws IOException {
    this(out, null, jvm, main, args);
  }

  /**
   * With a display, the child runs on that X display instead of headless.
   */
  Launch(File out, String display, List<String> jvm, String main, String... args) throws IOException {
    // java.awt.headless is true exactly when no display is given, so the child can only open
    // windows on a supplied X display.
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=" + (display == null)));
    cmd.addAll(jvm);
    cmd.add(main);
    cmd.addAll(Arrays.asList(args));
    this.out = out;
    ProcessBuilder builder = new ProcessBuilder(cmd);
    if (display != null) {
      builder.environment().put("DISPLAY", display);
    }
    // Output goes to a file rather than a pipe, so the child never blocks on a full buffer and the
    // text can be read while it runs.
    process = builder.redirectErrorStream(true).redirectOutput(out).start();
  }

  static Launch service(File dir, String... jvm) throws IOException {
    return new Launch(new File(dir, "out.txt"), Arrays.asList(jvm), VoyagerServer.class.getName(), "--service");
  }

  /**
   * Returns the exit code, or fails with everything the child printed if it has not ended within
   * the given seconds.
   */
  int exit(int seconds) throws Exception {
    if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
      throw new AssertionError("Still running:\n" + output());
    }
    return process.exitValue();
  }

  String output() throws IOException {
    return text(out);
  }

  /**
   * Waits until the URL answers, or fails when the process ends first.
   */
  String await(String url) throws Exception {
    return await(process.toHandle(), url, out);
  }

  static String await(ProcessHandle process, String url, File out) throws Exception {
    // 600 tries, 100 ms apart, give the child about a minute, plus the time each request takes.
    for (int i = 0; i < 600; i++) {
      String body = get(url);
      if (body != null) {
        return body;
      }
      // The URL is tried before the liveness check, so an answer from a process that has just
      // ended still counts.
      if (!process.isAlive()) {
        throw new AssertionError("Ended:\n" + text(out));
      }
      Thread.sleep(100);
    }
    throw new AssertionError("No answer at " + url + ":\n" + text(out));
  }

  @Override
  public void close() {
    process.destroyForcibly();
  }

  static String text(File f) throws IOException {
    // A file not yet created reads as empty text, so tests can poll before the child writes
    // anything.
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }

  static int freePort() throws IOException {
    // Port 0 makes the system choose a free port; the socket is closed again before the number is
    // handed to a child.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static String get(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(1000);
      // Any IOException, including the one HttpURLConnection throws for an error status such as
      // 401, gives null, which await treats as not yet answering.
      return IOUtils.toString(c.getInputStream(), "UTF-8");
    }
    catch (IOException ex) {
      return null;
    }
  }

  static int post(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    return c.getResponseCode();
  }
}

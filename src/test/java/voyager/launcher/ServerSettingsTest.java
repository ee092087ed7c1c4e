/*
 * Starts one service for the whole class with HTTPS, an access log with headers, the /name
 * context, HTTP metrics and remote JMX, and checks each setting from a test method. The settings
 * come from two sources. server.properties and site.properties are written into data/config before
 * the start, and -D arguments go on the child's command line. A separate test starts a second
 * service whose module fails, and checks that the launch ends without a started server.
 */
package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One server with HTTPS, the access log, a context path and HTTP metrics, all set as the README
 * says.
 */
public class ServerSettingsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static Launch launch;
  static File data, keystore;
  static int port, sslPort, jmxPort;

  @BeforeClass
  public static void start() throws Exception {
    data = tmp.newFolder("data");
    File config = tmp.newFolder("data", "config");
    keystore = new File(tmp.getRoot(), "keystore.p12");
    // Makes a self-signed key pair for localhost; the DNS subject alternative name lets the
    // default HTTPS hostname check accept "localhost".
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "voyager",
        "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    port = Launch.freePort();
    sslPort = Launch.freePort();
    jmxPort = Launch.freePort();
    // The keystore password here must match the -storepass given to keytool.
    write(new File(config, "server.properties"), "ssl.enabled=true\nssl.port=" + sslPort + "\nssl.keystore=" + keystore
        + "\nssl.keystore.password=changeit\njetty.thread.pool.max=50\n");
    write(new File(config, "site.properties"), "ncsa.logging=true\n");
    launch = Launch.service(tmp.getRoot(), "-Ddata.dir=" + data, "-Dport=" + port, "-Dstop.key=key", "-Dcontext=/name",
        "-Dncsa.headers=true", "-Dmetrics.http=true", "-Djava.rmi.server.hostname=127.0.0.1",
        "-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.authenticate=false",
        "-Dcom.sun.management.jmxremote.ssl=false");
    // The readiness URL carries the context path, since the service is mounted under /name.
    launch.await("http://localhost:" + port + "/name/?VOYAGERINFO");
  }

  @AfterClass
  public static void stop() throws Exception {
    // Shutdown is posted at the root, outside the /name context.
    Launch.post("http://localhost:" + port + "/shutdown?token=key");
    launch.exit(30);
    launch.close();
  }

  static void write(File f, String text) throws Exception {
    // The text written here is plain ASCII, so the charset changes none of its bytes.
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void httpsAnswersBesideHttp() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, "changeit".toCharArray());
    }
    // Trusting the generated keystore itself lets the client accept the self-signed certificate;
    // the null key managers mean the client sends no certificate of its own.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + sslPort + "/name/?VOYAGERINFO").openConnection();
    c.setSSLSocketFactory(ssl.getSocketFactory());
    assertTrue(IOUtils.toString(c.getInputStream(), "UTF-8").contains("\"version\""));
    assertTrue(c.getHeaderField("Server").startsWith("Jetty"));
    assertNull(c.getHeaderField("Date"));
  }

  @Test
  public void accessLogLineEndsWithDurationSubjectAndHeaders() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/name/?VOYAGERINFO").openConnection();
    c.setRequestProperty("X-Voyager-Header", "yes");
    IOUtils.toString(c.getInputStream(), "UTF-8");
    // The file name carries the date as a four-digit year, then a two-digit month and day, joined
    // by underscores; exactly one such file must exist.
    File[] logs = new File(data, "logs").listFiles((dir, name) -> name.matches("voyager-access-\\d{4}_\\d\\d_\\d\\d\\.log"));
    assertEquals(1, logs.length);
    String log = Launch.text(logs[0]);
    // After the status, the line holds the size, a run of spaces, the duration in digits and
    // "null" where no user subject is set, as in "200 21   3 null".
    assertTrue(log, log.matches("(?s).*\"GET /name/\\?VOYAGERINFO HTTP/1.1\" 200 \\S+ +\\d+ null\n.*"));
    // Header names are padded to 16 characters: "Host" gets 12 spaces, while "X-Voyager-Header"
    // already has 16 and gets none.
    assertTrue(log, log.contains("\tHost            : localhost:" + port + "\n"));
    assertTrue(log, log.contains("\tX-Voyager-Header: yes\n"));
  }

  @Test
  public void rootRedirectsPermanentlyToTheContext() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/x?y=1").openConnection();
    // Redirects must not be followed, or the connection would report the page at /name instead of
    // the 301 itself.
    c.setInstanceFollowRedirects(false);
    assertEquals(301, c.getResponseCode());
    assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/name"));
  }

  @Test
  public void requestsAreTimedOnJmx() throws Exception {
    // A request is made first so the counter cannot still be zero.
    Launch.get("http://localhost:" + port + "/name/?VOYAGERINFO");
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
    try (JMXConnector jmx = JMXConnectorFactory.connect(url)) {
      Object count = jmx.getMBeanServerConnection().getAttribute(new ObjectName("metrics:name=voyager.http.requests"), "Count");
      assertTrue(String.valueOf(count), (Long) count > 0);
    }
  }

  @Test
  public void aStartupErrorEndsTheLaunch() throws Exception {
    // Its own folders and port keep this failing start apart from the shared server;
    // -Dtest.module.fail=true makes FailingModule throw from configure.
    try (Launch failing = Launch.service(tmp.newFolder("failing"), "-Ddata.dir=" + tmp.newFolder("data2"),
        "-Dport=" + Launch.freePort(), "-Dtest.module.fail=true")) {
      assertNotEquals(0, failing.exit(60));
      assertTrue(failing.output(), failing.output().contains("Unable to configure voyager.launcher.FailingModule"));
      assertTrue(failing.output(), !failing.output().contains("SERVER STARTED"));
    }
  }
}

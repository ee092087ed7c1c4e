/*
 * Builds a three-document v0 index once in a shared temporary data folder, then runs the
 * launcher's --dump mode against it in child JVMs. The targets are a new XML file, a running Solr
 * core reached by URL, and targets the launcher must refuse. Each run is checked by its exit code
 * and the messages in its output. The file and URL runs are also checked by what arrived at the
 * target.
 */
package voyager.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voyager.index.config.VoyagerCoreContainer;

public class DumpTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static File data;

  /**
   * Three documents in the v0 index, added as the indexer would.
   */
  @BeforeClass
  public static void index() throws Exception {
    data = tmp.newFolder("data");
    // The core container finds the data folder through this property; it is cleared in finally so
    // later code in this JVM does not see it.
    System.setProperty("data.dir", data.getPath());
    VoyagerCoreContainer container = new VoyagerCoreContainer();
    try (EmbeddedSolrServer solr = new EmbeddedSolrServer(container, "v0")) {
      for (int i = 1; i <= 3; i++) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "doc" + i);
        // The ampersand and angle brackets make the file dump prove XML escaping: "Title & <2>"
        // must come out as "Title &amp; &lt;2&gt;".
        doc.addField("title", "Title & <" + i + ">");
        solr.add(doc);
      }
      solr.commit();
    }
    finally {
      System.clearProperty("data.dir");
    }
  }

  /**
   * Each call writes its output to a new temporary file; the jvm arguments go before the main
   * class and "--dump=" + target after it.
   */
  static Launch dump(String target, String... jvm) throws Exception {
    return new Launch(tmp.newFile(), Arrays.asList(jvm), VoyagerServer.class.getName(), "--dump=" + target);
  }

  @Test
  public void dumpToFileWritesEveryDocument() throws Exception {
    File out = new File(tmp.getRoot(), "out.xml");
    try (Launch launch = dump(out.getPath(), "-Ddata.dir=" + data)) {
      assertEquals(launch.output(), 0, launch.exit(120));
      assertTrue(launch.output(), launch.output().contains("wrote: " + out.getAbsolutePath()));
    }
    String xml = Launch.text(out);
    assertTrue(xml, xml.startsWith("<add>") && xml.trim().endsWith("</add>"));
    for (int i = 1; i <= 3; i++) {
      // Fields must appear as id then title in one run of text, with no whitespace between them.
      assertTrue(xml, xml.contains("<field name=\"id\">doc" + i + "</field><field name=\"title\">Title &amp; &lt;" + i + "&gt;</field>"));
    }
    assertTrue(xml, !xml.contains("_version_"));
  }

  @Test
  public void dumpToUrlCopiesEveryDocument() throws Exception {
    Path home = tmp.newFolder("solr").toPath();
    Files.write(home.resolve("solr.xml"), "<solr/>".getBytes(StandardCharsets.UTF_8));
    // Lays out a minimal Solr home: an empty solr.xml and one core named "target", found through
    // its core.properties.
    Path conf = Files.createDirectories(home.resolve("target/conf"));
    Files.write(home.resolve("target/core.properties"), "name=target\n".getBytes(StandardCharsets.UTF_8));
    for (String name : new String[] { "solrconfig.xml", "schema.xml" }) {
      // The resource names resolve against the package of VoyagerCoreContainer, so the target core
      // gets the same config and schema as the dumped index.
      try (InputStream in = VoyagerCoreContainer.class.getResourceAsStream(name)) {
        Files.copy(in, conf.resolve(name));
      }
    }
    JettySolrRunner solr = new JettySolrRunner(home.toString(), "/solr", Launch.freePort());
    solr.start();
    String url = "http://127.0.0.1:" + solr.getLocalPort() + "/solr/target";
    try (HttpSolrClient target = new HttpSolrClient(url)) {
      try (Launch launch = dump(url, "-Ddata.dir=" + data)) {
        assertEquals(launch.output(), 0, launch.exit(120));
        assertTrue(launch.output(), launch.output().contains("[DUMP] Loaded [3] writing to disk..."));
        assertTrue(launch.output(), launch.output().contains("[DUMP] done."));
      }
      // Counting all documents in the target after the child exited checks that the three copies
      // were committed, not only sent.
      assertEquals(3, target.query(new SolrQuery("*:*")).getResults().getNumFound());
    }
    finally {
      solr.stop();
    }
  }

  @Test
  public void refusedTargets() throws Exception {
    File existing = tmp.newFile("existing.xml");
    String[][] cases = {
        { existing.getPath(), "DumpFile already exists: " + existing.getAbsolutePath() },
        { tmp.getRoot() + "/none/out.xml", "DumpFile folder must exist: " + tmp.getRoot() + "/none/out.xml" },
        { tmp.getRoot() + "/nodata.xml", "missing required property: data.dir" },
    };
    for (String[] c : cases) {
      // "-Dx=y" fills the jvm slot when data.dir must be missing, so the third case runs without
      // any data folder.
      try (Launch launch = dump(c[0], c[1].startsWith("missing") ? "-Dx=y" : "-Ddata.dir=" + data)) {
        assertNotEquals(c[1], 0, launch.exit(60));
        assertTrue(launch.output(), launch.output().contains(c[1]));
      }
    }
    // A free port that nobody listens on; only the message is checked here, not the exit code.
    String url = "http://127.0.0.1:" + Launch.freePort() + "/solr/target";
    try (Launch launch = dump(url, "-Ddata.dir=" + data)) {
      launch.exit(60);
      assertTrue(launch.output(), launch.output().contains("Unable to connect to: " + url));
    }
  }
}

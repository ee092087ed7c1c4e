// Stand-in for the host product's Solr cores (voyager.index), which no registry serves.
package voyager.index.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.core.SolrXmlConfig;

import voyager.api.VoyagerFolderProperties;
import voyager.api.domain.model.index.VoyagerIndex;

/**
 * A loaded container whose home is <data>/index. A missing v0 core is created from the
 * solrconfig.xml and schema.xml beside this class.
 */
public class VoyagerCoreContainer extends CoreContainer {

  public VoyagerCoreContainer() {
    super(SolrXmlConfig.fromString(new SolrResourceLoader(home()), "<solr/>"));
    load();
    String name = VoyagerIndex.v0.id;
    if (!getAllCoreNames().contains(name)) {
      Path conf = getCoreRootDirectory().resolve(name).resolve("conf");
      try {
        Files.createDirectories(conf);
        for (String file : new String[] { "solrconfig.xml", "schema.xml" }) {
          try (InputStream in = VoyagerCoreContainer.class.getResourceAsStream(file)) {
            Files.copy(in, conf.resolve(file));
          }
        }
      }
      catch (IOException ex) {
        throw new UncheckedIOException("Unable to create the " + name + " core", ex);
      }
      create(name, Collections.emptyMap());
    }
  }

  private static Path home() {
    File home = new File(VoyagerFolderProperties.getDataDir(), "index");
    home.mkdirs();
    return home.toPath();
  }
}

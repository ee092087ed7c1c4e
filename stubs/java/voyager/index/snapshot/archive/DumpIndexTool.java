// Stand-in for the host product's index dump (voyager.index), which no registry serves.
package voyager.index.snapshot.archive;

import java.io.File;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;

/**
 * Reads every document of a core, a page at a time sorted on id, without its _version_.
 */
public class DumpIndexTool {
  static final int PAGE = 500;

  interface Sink {
    void add(SolrInputDocument doc) throws Exception;
  }

  /**
   * Writes the documents as one Solr XML update: &lt;add&gt;&lt;doc&gt;...&lt;/add&gt;.
   */
  public int writeIndex(SolrClient from, File file) throws Exception {
    try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      out.write("<add>\n");
      int count = each(from, doc -> {
        ClientUtils.writeXML(doc, out);
        out.write('\n');
      }, null);
      out.write("</add>\n");
      return count;
    }
  }

  /**
   * Adds every document to the target; the caller commits.
   */
  public int writeIndex(SolrClient from, SolrClient to, PrintStream out) throws Exception {
    return each(from, doc -> to.add(doc), out);
  }

  private int each(SolrClient from, Sink sink, PrintStream progress) throws Exception {
    SolrQuery query = new SolrQuery("*:*");
    query.setRows(PAGE);
    query.setSort("id", SolrQuery.ORDER.asc);
    String cursor = CursorMarkParams.CURSOR_MARK_START;
    int count = 0;
    while (true) {
      query.set(CursorMarkParams.CURSOR_MARK_PARAM, cursor);
      QueryResponse rsp = from.query(query);
      for (SolrDocument doc : rsp.getResults()) {
        SolrInputDocument in = new SolrInputDocument();
        for (String name : doc.getFieldNames()) {
          if (!"_version_".equals(name)) {
            in.addField(name, doc.getFieldValue(name));
          }
        }
        sink.add(in);
        count++;
      }
      if (progress != null) {
        progress.println("[DUMP] read " + count);
      }
      if (cursor.equals(rsp.getNextCursorMark())) {
        return count;
      }
      cursor = rsp.getNextCursorMark();
    }
  }
}

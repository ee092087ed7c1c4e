// Stand-in for the host product's XStream set-up (voyager.common), which no registry serves.
package voyager.common.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

public class XStreamer {
  public static final XStream json = new XStream(new JsonHierarchicalStreamDriver());
}

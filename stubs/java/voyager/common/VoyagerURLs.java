// Stand-in for the host product's server addresses (voyager.common), which no registry serves.
package voyager.common;

public class VoyagerURLs {
  private final String host;
  private final int port;
  private final String context;

  private VoyagerURLs(String host, int port, String context) {
    this.host = host;
    this.port = port;
    this.context = context;
  }

  public static VoyagerURLs create(SiteSettings site) {
    String context = "/" + site.getContext().replaceAll("^/+|/+$", "");
    return new VoyagerURLs(site.getHost(), site.getPort(), context);
  }

  /**
   * http://host:port/context/, always ending in a slash.
   */
  public String base() {
    return "http://" + host + ":" + port + (context.length() > 1 ? context + "/" : "/");
  }

  public int port() {
    return port;
  }

  /**
   * "/" or "/name".
   */
  public String context() {
    return context;
  }
}

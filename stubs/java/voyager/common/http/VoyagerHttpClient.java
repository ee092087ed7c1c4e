// Stand-in for the host product's HTTP client set-up (voyager.common), which no registry serves.
package voyager.common.http;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoyagerHttpClient {
  private static final Logger log = LoggerFactory.getLogger(VoyagerHttpClient.class);

  /**
   * Looks up the system's proxy settings; a selector found there becomes the default.
   */
  public static void initProxyVole() {
    log.info("Searching for system proxy settings");
    ProxySelector selector = ProxySearch.getDefaultProxySearch().getProxySelector();
    if (selector != null) {
      ProxySelector.setDefault(selector);
      log.info("Using proxy selector: {}", selector);
    }
    else {
      log.info("No system proxy settings found");
    }
  }
}

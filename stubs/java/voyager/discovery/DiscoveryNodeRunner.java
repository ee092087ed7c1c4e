// Stand-in for the host product's discovery node (voyager.discovery): it only logs the index history.
package voyager.discovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryNodeRunner {
  private static final Logger log = LoggerFactory.getLogger(DiscoveryNodeRunner.class);

  public void doIndexHistory(String what, String reason, String detail) {
    log.info("[index history] {} :: {} :: {}", what, reason, detail);
  }
}

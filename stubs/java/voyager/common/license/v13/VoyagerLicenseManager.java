// Stand-in for the host product's licence manager (voyager.common): it never has a licence.
package voyager.common.license.v13;

import voyager.common.license.License;

public class VoyagerLicenseManager {
  private static final VoyagerLicenseManager instance = new VoyagerLicenseManager();

  public static VoyagerLicenseManager get() {
    return instance;
  }

  /**
   * Always null: no key, setting or file makes a licence here.
   */
  public License getCurrentLicense() {
    return null;
  }
}

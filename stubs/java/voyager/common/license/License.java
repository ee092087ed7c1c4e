// Stand-in for the host product's licence type (voyager.common): the licence stand-in never hands one out.
package voyager.common.license;

public interface License {
  String getProduct();
}

// Stand-in for the host product's index names (voyager.api), which no registry serves.
package voyager.api.domain.model.index;

public enum VoyagerIndex {
  v0;

  public final String id = name();
}

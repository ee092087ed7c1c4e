// Stand-in for the host product's JSON type (voyager.api), which no registry serves.
package voyager.api.infrastructure.json;

public class JSONObject extends org.json.JSONObject {
  public JSONObject(String source) {
    super(source);
  }
}

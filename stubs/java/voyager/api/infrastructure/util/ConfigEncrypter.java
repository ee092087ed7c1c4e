// Stand-in for the host product's settings encrypter type (voyager.api): the launcher calls none of its members.
package voyager.api.infrastructure.util;

public interface ConfigEncrypter {
}

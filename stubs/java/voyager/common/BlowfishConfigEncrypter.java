// Stand-in for the host product's settings encrypter (voyager.common): the launcher calls none of its members.
package voyager.common;

import voyager.api.infrastructure.util.ConfigEncrypter;

public class BlowfishConfigEncrypter implements ConfigEncrypter {
}

// Stand-in for the host product's string helpers (voyager.api), which no registry serves.
package voyager.api.infrastructure.util;

import java.security.SecureRandom;

public class StringUtil {
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom random = new SecureRandom();

  public static String randomPasswordString(int length) {
    StringBuilder b = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      b.append(CHARS.charAt(random.nextInt(CHARS.length())));
    }
    return b.toString();
  }
}

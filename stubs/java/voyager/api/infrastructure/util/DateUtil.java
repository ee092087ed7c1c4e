// Stand-in for the host product's date formats (voyager.api), which no registry serves.
package voyager.api.infrastructure.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
  public enum FORMAT {
    DATETIME4("yyyy-MM-dd HH:mm:ss");

    private final String pattern;

    FORMAT(String pattern) {
      this.pattern = pattern;
    }

    public String format(Date date) {
      return new SimpleDateFormat(pattern).format(date);
    }
  }
}

/*
 * Adds fields to Jetty's extended NCSA log line: the request's elapsed milliseconds and the Shiro
 * subject id attribute. When the ncsa.headers system property is true, it also appends every
 * request header, one aligned line each.
 */
package voyager.launcher.jetty;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Enumeration;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class VoyagerNCSARequestLog extends NCSARequestLog {

  boolean logHeaders = false;

  public VoyagerNCSARequestLog(String filename) {
    super(filename);
    this.setExtended( true );
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    logHeaders = Boolean.getBoolean("ncsa.headers");
  }

  protected void logExtended(Request request, Response response, StringBuilder b) throws IOException {
    // Measured from the request's timestamp to the moment this line is written.
    long durration = System.currentTimeMillis() - request.getTimeStamp();
    b.append(' ').append(durration); // Duration Milliseconds

    // Include the subject id
    b.append(' ').append(request.getAttribute("shiro.subject.id"));

    if(logHeaders) {
      b.append("\n");

      // Match the header key length to log nicely
      int max = 0;
      // Two passes over the header names: the first finds the longest name, and the second pads
      // each name to that width. For example, with "User-Agent" the longest at 10, "Host" is
      // written as "Host" followed by six spaces.
      for(Enumeration<String> names = request.getHeaderNames();names.hasMoreElements();){
        String h = names.nextElement();
        max = Math.max(max, h.length());
      }

      // Print all the header keys
      for(Enumeration<String> names = request.getHeaderNames();names.hasMoreElements();){
        String h = names.nextElement();
        b.append("\t").append(Strings.padEnd(h, max, ' ')).append(": ").append(request.getHeader(h)).append("\n");
      }
    }
  }
}

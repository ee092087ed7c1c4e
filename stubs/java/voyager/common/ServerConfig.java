// Stand-in for the host product's server settings (voyager.common), which no registry serves.
package voyager.common;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

import voyager.api.infrastructure.util.ConfigEncrypter;

/**
 * Read from <data>/config/server.properties, whose keys win over the system properties of the
 * same name. Sizes and pool bounds default to Jetty's own.
 */
public class ServerConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  protected final transient ConfigEncrypter encrypter;

  private Ssl ssl;
  private Http http;
  private ThreadPool threadPool;

  public ServerConfig(ConfigEncrypter encrypter) {
    this.encrypter = encrypter;
  }

  public void load() {
    Properties p = SiteSettings.properties("server.properties");
    ssl = new Ssl(p);
    http = new Http(p);
    threadPool = new ThreadPool(p);
  }

  public Ssl getSsl() {
    return ssl;
  }

  public Http getHttp() {
    return http;
  }

  public ThreadPool getThreadPool() {
    return threadPool;
  }

  static int getInt(Properties p, String key, int value) {
    String v = p.getProperty(key);
    return (v == null) ? value : Integer.parseInt(v.trim());
  }

  public static class Ssl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean enabled;
    private final int port;
    private final KeyStore keyStore;
    private final KeyStore trustStore;
    private final String keyManagerPassword;
    private final boolean clientCertificate;

    Ssl(Properties p) {
      enabled = Boolean.parseBoolean(p.getProperty("ssl.enabled", "false"));
      port = getInt(p, "ssl.port", 8443);
      keyStore = KeyStore.of(p.getProperty("ssl.keystore"), p.getProperty("ssl.keystore.password"));
      trustStore = KeyStore.of(p.getProperty("ssl.truststore"), p.getProperty("ssl.truststore.password"));
      keyManagerPassword = p.getProperty("ssl.keymanager.password");
      clientCertificate = Boolean.parseBoolean(p.getProperty("ssl.client.certificate", "false"));
    }

    public boolean isEnabled() {
      return enabled;
    }

    public int getPort() {
      return port;
    }

    public KeyStore getKeyStore() {
      return keyStore;
    }

    public KeyStore getTrustStore() {
      return trustStore;
    }

    public String getKeyManagerPassword() {
      return keyManagerPassword;
    }

    public boolean isClientCertificateEnabled() {
      return clientCertificate;
    }
  }

  public static class KeyStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;
    private final String password;

    KeyStore(File file, String password) {
      this.file = file;
      this.password = password;
    }

    static KeyStore of(String path, String password) {
      return (path == null) ? null : new KeyStore(new File(path), password);
    }

    public File getFile() {
      return file;
    }

    public String getPassword() {
      return password;
    }

    public boolean isValid() {
      return file.isFile();
    }
  }

  public static class Http implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int outputBufferSize;
    private final int requestHeaderSize;
    private final int responseHeaderSize;

    Http(Properties p) {
      outputBufferSize = getInt(p, "jetty.OutputBufferSize", 32 * 1024);
      requestHeaderSize = getInt(p, "jetty.RequestHeaderSize", 8 * 1024);
      responseHeaderSize = getInt(p, "jetty.ResponseHeaderSize", 8 * 1024);
    }

    public int getOutputBufferSize() {
      return outputBufferSize;
    }

    public int getRequestHeaderSize() {
      return requestHeaderSize;
    }

    public int getResponseHeaderSize() {
      return responseHeaderSize;
    }
  }

  public static class ThreadPool implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int minThreads;
    private final int maxThreads;

    ThreadPool(Properties p) {
      minThreads = getInt(p, "jetty.thread.pool.min", 8);
      maxThreads = getInt(p, "jetty.thread.pool.max", 200);
    }

    public int getMinThreads() {
      return minThreads;
    }

    public int getMaxThreads() {
      return maxThreads;
    }
  }
}

/*
 * Turns the stored server settings into Jetty objects: an HTTP configuration, a thread pool and,
 * when a usable key store exists, an SSL context factory. Each call builds a fresh object from the
 * current settings, and the caller wires them into the server.
 */
package voyager.launcher.jetty;

import java.util.Optional;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import voyager.api.infrastructure.util.ConfigEncrypter;
import voyager.common.ServerConfig;

public class JettyServerConfig extends ServerConfig {

  private static final long serialVersionUID = 1L;

  public JettyServerConfig( ConfigEncrypter encrypter ) {
    super( encrypter );
  }

  public HttpConfiguration newHttpConfiguration() {
    HttpConfiguration http_config = new HttpConfiguration();
    // The secure scheme and port are set only when SSL is enabled; otherwise the HTTP
    // configuration has none.
    if( this.getSsl().isEnabled() ){
      http_config.setSecureScheme("https");
      http_config.setSecurePort(this.getSsl().getPort());
    }
    http_config.setOutputBufferSize( this.getHttp().getOutputBufferSize() );
    http_config.setRequestHeaderSize( this.getHttp().getRequestHeaderSize() );
    http_config.setResponseHeaderSize( this.getHttp().getResponseHeaderSize() );
    // The server version header is sent and the Date header is left out of responses.
    http_config.setSendServerVersion(true);
    http_config.setSendDateHeader(false);
    return http_config;
  }

  public QueuedThreadPool newThreadPool() {
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setMinThreads( this.getThreadPool().getMinThreads() );
    threadPool.setMaxThreads( this.getThreadPool().getMaxThreads() );
    return threadPool;
  }

  /**
   * Returns empty when the key store is absent or invalid, even if SSL is enabled. The trust store
   * is optional. Any password that is null is simply not set, so Jetty keeps its own default.
   */
  public Optional<SslContextFactory> newSslContextFactory() {
    SslContextFactory scf = null;
    KeyStore ks = this.getSsl().getKeyStore();

    if( ks != null && ks.isValid() ) {
      scf = new SslContextFactory();
      scf.setKeyStorePath( ks.getFile().getAbsolutePath() );

      String ksp = ks.getPassword();
      if( ksp != null ) {
        scf.setKeyStorePassword( ksp );
      }

      KeyStore ts = this.getSsl().getTrustStore();
      if( ts != null && ts.isValid() ) {
        scf.setTrustStorePath( ts.getFile().getAbsolutePath() );
        String tsp = ts.getPassword();
        if( tsp != null ) {
          scf.setTrustStorePassword( tsp );
        }
      }

      String kmp = this.getSsl().getKeyManagerPassword();
      if( kmp != null ) {
        scf.setKeyManagerPassword( kmp );
      }

      // The DES and export-grade suites named here are turned off by name.
      scf.setExcludeCipherSuites(
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
      );

      // "Want", not "need": clients may present a certificate, but the handshake still succeeds
      // without one.
      scf.setWantClientAuth( this.getSsl().isClientCertificateEnabled() );
    }
    return Optional.ofNullable( scf );
  }
}

/*
 * Starts the Voyager server process, whose platform-specific parts come from subclasses. init
 * reads the command-line arguments and then either dumps the index and exits, or calls launch.
 * launch checks the data folder, works out the URLs, and exits if another instance already answers
 * on them. It then sends console output to the log and builds the Jetty server in initServer.
 * Last, it runs the subclass hooks around server.start and blocks in join. The methods share the
 * fields server, urls, data, ports and gotopath, so urls must be set before abortIfAlreadyRunning
 * or initServer runs, and server must exist before doShutdown is called.
 */
package voyager.launcher;

import com.codahale.metrics.jetty9.InstrumentedHandler;
import com.google.common.base.Charsets;
import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.ConcurrentUpdateSolrClient;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.MovedContextHandler;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ShutdownHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import voyager.api.VoyagerFolderProperties;
import voyager.api.domain.model.index.VoyagerIndex;
import voyager.api.event.VoyagerEvents;
import voyager.api.infrastructure.json.JSONObject;
import voyager.api.infrastructure.util.DateUtil;
import voyager.api.infrastructure.util.Splash;
import voyager.api.infrastructure.util.StringUtil;
import voyager.api.jni.JNI;
import voyager.app.config.ConfigClass;
import voyager.common.BlowfishConfigEncrypter;
import voyager.common.SiteSettings;
import voyager.common.StartupError;
import voyager.common.VoyagerCommon;
import voyager.common.VoyagerJNI;
import voyager.common.VoyagerURLs;
import voyager.common.http.VoyagerHttpClient;
import voyager.common.platform.win.Kernel32_Ex;
import voyager.common.util.process.VoyagerProcessUtil;
import voyager.common.xml.XStreamer;
import voyager.index.config.VoyagerCoreContainer;
import voyager.index.snapshot.archive.DumpIndexTool;
import voyager.launcher.jetty.JettyServerConfig;
import voyager.launcher.jetty.VoyagerNCSARequestLog;
import voyager.launcher.util.StandardProcessRestarter;
import voyager.logging.VoyagerLogging;
import voyager.logging.log4j.LoggingOutputStream;
import voyager.metrics.VoyagerMetrics;

/**
 * Subclasses provide the window opening and the two hooks that launch calls just before and just
 * after the server starts.
 */
public abstract class VoyagerLauncher {
  static {
    // Runs once when the class loads, before any launcher is created or any argument is read.
    VoyagerCommon.initGeoToolsReferencing();
  }

  protected final Logger log = LoggerFactory.getLogger( getClass() );

  public static final String MAX_FORM_CONTENT_SIZE = "jetty.maxFormContentSize";
  public static final String REQUEST_HEADER_SIZE = "jetty.RequestHeaderSize";

  public static final String THREAD_POOL_MIN = "jetty.thread.pool.min";
  public static final String THREAD_POOL_MAX = "jetty.thread.pool.max";

  /**
   * Built by initServer and stopped by doShutdown, so it is null until initServer has run.
   */
  protected Server server;
  /**
   * launch fills this from readURL only if it is still null, so a subclass may set it beforehand.
   */
  protected VoyagerURLs urls;
  /**
   * Assigned as a side effect of getDataDir, and passed into every error that shutdownWithError
   * reports.
   */
  protected File data;

  /**
   * Set by init from a .vprofile argument, as a relative path for the UI to open after start-up.
   */
  public String gotopath = null;

  /**
   * Keeps insertion order: "http" first when a plain port is in use, then "https" when SSL is set
   * up.
   */
  protected Map<String, Integer> ports = new LinkedHashMap<>();

  /**
   * t may be null, as it is for the plain validation errors below. Because the error carries data,
   * a call made before getDataDir reports a null data folder.
   */
  public void shutdownWithError( String msg, Throwable t ) {
    VoyagerCommon.shutdownError( msg )
        .error( t )
        .data( data )
        .log( log )
        .popup( true )
        .shutdown();
  }

  public abstract boolean openVoyagerWindow(String url);

  /**
   * Stores the URLs globally through VoyagerCommon. Only launch keeps the returned value in the
   * field; init uses it only for that global side effect.
   */
  public VoyagerURLs readURL( SiteSettings siteSettings ) {
    if( System.getProperty( "port.ajp" ) != null ) {
      shutdownWithError( "Voyager no longer supports AJP", null );
    }
    VoyagerURLs urls = VoyagerURLs.create( siteSettings );
    VoyagerCommon.setURLs(urls);
    return urls;
  }

  public File getDataDir() {
    data = VoyagerFolderProperties.getDataDir();
    return data;
  }

  /**
   * Asks a possible running instance for its JSON info, for example "<base>?VOYAGERINFO", with 1.5
   * s connect and read timeouts. A refused connection or a timeout throws instead of returning
   * null.
   */
  protected static String getCurrentlyRunningVersion( String url ) throws Exception {
    URL infoUrl = new URL(url+"?VOYAGERINFO");
    Splash.screen().show( "Check for other instance: "+infoUrl );

    URLConnection connection = infoUrl.openConnection();
    connection.setConnectTimeout( 1500 ); // 1.5 sec
    connection.setReadTimeout( 1500 );
    DataInputStream dis = new DataInputStream( connection.getInputStream() );

    String body = IOUtils.toString( dis );
    dis.close();
    if( body != null ) {
      JSONObject json = new JSONObject( body );
      return json.getString( "version" );
    }
    return null;
  }

  /**
   * Decides whether this process should go on starting. It goes on if nothing answers at the base
   * URL. If the restart flag is set and the old instance stops answering while this method waits,
   * it also goes on. If another version is running, it reports an error. If the same version is
   * running, it opens the browser and exits.
   */
  public void abortIfAlreadyRunning()
  {
    String url = urls.base();
    try {
      String version = getCurrentlyRunningVersion( url );
      if( version != null ) {
        boolean isrestart = "true".equals( System.getProperty( StandardProcessRestarter.FLAG ) );
        if( isrestart ) {
          System.out.println( "Restart Requested. PID="+VoyagerJNI.getPID() );
          // Polls up to 30 times, about 1.1 s apart plus the request timeouts. When the old
          // instance stops, the next poll usually throws instead of returning null, and that lands
          // in the catch below, which also lets the launch go on.
          for( int i=0; i<30; i++ ) {
            System.out.println( "Waiting for restart ("+i+") running="+version );
            VoyagerCommon.sleep( 1100 );
            version = getCurrentlyRunningVersion( url );
            if( version == null ) {
              System.out.println( "Restart complete ["+i+"]" );
              return; // if we do not return, we try to launch
            }
          }
        }
        // The check runs even after a restart wait that timed out, so a new build cannot sit
        // beside an old one that is still running.
        if( !VoyagerCommon.getInstance().version.equals( version ) ) {
          String err = "A different version of voyager is already running: "+version+" != "+VoyagerCommon.getInstance().version
              + "\n" + url
              + "  [" + System.getProperty( "port" ) + "]";
          Splash.screen().show( err );
          shutdownWithError( err, null );
        }
        System.out.println( "Already Running: "+url );
        Splash.screen().hide();
        if( !Splash.headless() ) {
          try {
            Desktop.getDesktop().browse( new URI( url ) );
          }
          catch( IOException | URISyntaxException | UnsupportedOperationException e ) {
            e.printStackTrace();
          }
        }
        // Exits with 0 because the running instance already serves the URL, which the browser was
        // just asked to open.
        System.exit( 0 );
      }
    }
    catch( Exception e ) {
      // Every failure, such as refused, timed out or not JSON, counts as "nothing running", and
      // launch goes on.
      log.trace( "Error reading status", e );
      // nothing running there
    }
  }

  /**
   * Only an explicit Yes shuts down. No, or closing the dialog, leaves the server running.
   */
  public void showShutdownPopup() {
    int response = JOptionPane.showConfirmDialog(  null,
        "Are you sure you want to shutdown Voyager?",
        "Shutdown?",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE );

    if( response == JOptionPane.YES_OPTION ) {
      doShutdown();
    }
  }

  /**
   * Needs initServer to have run. A failure while stopping is only logged, and the process still
   * exits with code 0.
   */
  public void doShutdown()
  {
    try {
      server.stop();
    }
    catch( Exception e ) {
      log.error( "error", e );
    }

    log.info( "Exiting..." );
    VoyagerCommon.shutdown( 0 );
  }

  /**
   * The logging system starts before the streams are swapped, so the root logger is ready to take
   * the output. After this, System.err lines are logged at WARN and System.out lines at INFO.
   */
  public void initLogging() throws FileNotFoundException, IOException {
    Splash.screen().show( "initialize logging" );

    // Startup logging
    VoyagerLogging.boot();

    // Redirect System.err/out to the root logger
    PrintStream Stderr = new PrintStream(
        new LoggingOutputStream( LogManager.getRootLogger(), Level.WARN, "stderr" ),
        true, // auto-flush on println()
        Charsets.UTF_8.name()
        );

    PrintStream Stdout = new PrintStream(
        new LoggingOutputStream( LogManager.getRootLogger(), Level.INFO, "stdout" ),
        true, // auto-flush on println()
        Charsets.UTF_8.name()
        );

    System.setErr( Stderr );
    System.setOut( Stdout );
  }

  /**
   * A missing property gives the default. A value that is not an integer throws
   * NumberFormatException. For example, -Djetty.thread.pool.max=200 returns 200.
   */
  static public int getIntProperty(String name, int val) {
    String v = System.getProperty(name);
    return (v != null) ? Integer.parseInt(v) : val;
  }

  /**
   * Needs urls to be set. It only configures the server; launch starts it.
   */
  public void initServer( SiteSettings siteSettings ) throws Exception
  {
    Splash.screen().show( "initialize server" );
    JettyServerConfig cfg = new JettyServerConfig(new BlowfishConfigEncrypter());
    cfg.load();

    server = new Server( cfg.newThreadPool() );
    final HttpConfiguration http_config = cfg.newHttpConfiguration();

    // http/1.1
    int port = urls.port();
    // A port of zero or less adds no plain HTTP connector, so the server might listen only on
    // HTTPS, or on nothing.
    if (port > 0) {
      ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
      http.setPort(port);
      http.setIdleTimeout(30000L);
      server.addConnector(http);
      ports.put("http", port);
    }

    if (cfg.getSsl().isEnabled()) {
      Optional<SslContextFactory> scf = cfg.newSslContextFactory();
      if (scf.isPresent()) {
        // Copies the plain HTTP settings and adds the secure customizer, so requests on this
        // connector are marked as secure and carry the TLS details.
        final HttpConfiguration https_config = new HttpConfiguration(http_config);
        https_config.addCustomizer(new SecureRequestCustomizer());

        // TLS is decrypted first, then the stream is passed to the "http/1.1" factory named as the
        // next protocol.
        ServerConnector sslConnector = new ServerConnector(server,
                new SslConnectionFactory(scf.get(), "http/1.1"),
                new HttpConnectionFactory(https_config));
        sslConnector.setPort(cfg.getSsl().getPort());

        server.addConnector(sslConnector);
        ports.put("https", cfg.getSsl().getPort());
      } else
        log.error("Unable to create an SSL context factory, SSL is disabled");
    }

    final WebAppContext ctx = new WebAppContext();
    if (ctx.getMimeTypes() == null)
      ctx.setMimeTypes(new MimeTypes());

    ClassLoader loader = ClassLoader.getSystemClassLoader();
    String webAppDefaultPath = "voyager/launcher/jetty/webappdefault.xml";
    // The system class loader is tried first, then this class's loader. If both miss,
    // toExternalForm throws NullPointerException.
    URL webAppDefault = loader.getResource(webAppDefaultPath);

    if (webAppDefault == null) {
      loader = this.getClass().getClassLoader();
      webAppDefault = loader.getResource(webAppDefaultPath);
    }
    ctx.setDefaultsDescriptor(webAppDefault.toExternalForm());

    ctx.setMaxFormContentSize(300000);

    // Use the web.xml file from the system property if it exists, otherwise load it from the classpath
    String webxml = null;
    // A web.xml property naming an existing file uses that file. Any other value is read as a
    // resource name in ConfigClass's package. For example, -Dweb.xml=custom.xml with no such file
    // resolves to voyager/app/config/custom.xml. With no property, web.xml in that package is
    // used.
    String webXmlName = System.getProperty("web.xml");
    if (webXmlName != null) {
      File f = new File(webXmlName);
      if (f.exists()) {
        webxml = f.getAbsolutePath();
      }
    }
    if (webxml == null) {
      if (webXmlName == null) {
        webXmlName = "web.xml";
      }
      else {
        log.info("Loading web.xml: " + webXmlName);
      }
      // Uses whichever loader found the defaults descriptor. A missing resource throws
      // NullPointerException here.
      webxml = loader.getResource(ConfigClass.class.getPackage().getName().replace('.', '/') + "/" + webXmlName).toExternalForm();
    }
    log.info("Loading web.xml: {}", webxml);
    Splash.screen().show("Loading: "+webxml);
    ctx.setDescriptor(webxml);

    SessionManager sessions = ctx.getSessionHandler().getSessionManager();
    // Jetty counts this value in seconds.
    sessions.setMaxInactiveInterval( 15 );

    // Register the MBean
    MBeanContainer mbContainer = new MBeanContainer( ManagementFactory.getPlatformMBeanServer() );
    server.addBean(mbContainer);

    // Collect multiple webapp contexts together
    final HandlerCollection handlers = new HandlerCollection(false);
    String context = urls.context();

    ctx.setServer( server );
    ctx.setAllowNullPathInfo( false );
    ctx.setContextPath( context );

    File web = VoyagerFolderProperties.getWebDir();
    // Files are served from the web folder on disk, with aliased paths such as symlinks allowed.
    // If the folder is missing, the "voyager" classpath resources are served instead.
    if (web.exists()) {
      ctx.setResourceBase( web.getAbsolutePath() );
      ctx.setWelcomeFiles(new String[]{"index.html"});
      ctx.setAliasChecks(Arrays.asList(new ContextHandler.AliasCheck[]{new ContextHandler.ApproveAliases()}));
    }
    else {
      log.warn( "Missing web folder: {}", web );
      Resource base = Resource.newClassPathResource( "voyager" );
      ctx.setBaseResource(base);
    }
    handlers.addHandler(ctx);

    // A context other than "/", for example "/voyager", adds a permanent redirect from the root to
    // "/voyager" that drops the path and query.
    if (context.length() > 1) {
      log.info("Running on context: "+context);
      MovedContextHandler m = new MovedContextHandler();
      m.setContextPath("");
      m.setNewContextURL(context);
      m.setDiscardPathInfo(true);
      m.setDiscardQuery(true);
      m.setPermanent(true);
      handlers.addHandler(m);
    }

    // Request Logging
    if (siteSettings != null && siteSettings.isNCSALoggingEnabled()) {
      // The request log puts the date in place of yyyy_mm_dd, keeps 7 days of files, appends to
      // the day's file, and writes times in GMT.
      File afile = new File(VoyagerFolderProperties.getLogsDir(), "voyager-access-yyyy_mm_dd.log");

      NCSARequestLog requestLog = new VoyagerNCSARequestLog(afile.getAbsolutePath());
      requestLog.setRetainDays(7);
      requestLog.setAppend(true);
      requestLog.setExtended(true);
      requestLog.setLogTimeZone("GMT");
      
      RequestLogHandler requestLogHandler = new RequestLogHandler();
      requestLogHandler.setRequestLog(requestLog);
      handlers.addHandler(requestLogHandler);
    }

    // Allow shutdown through a request carrying the stop key
    String stopKey = System.getProperty("stop.key");
    // The generated key is logged, since otherwise no one could send a matching shutdown request.
    if (stopKey == null) {
      stopKey = StringUtil.randomPasswordString(6);
      log.info("Generating stop key: {}", stopKey);
    }
    // true makes the JVM exit after a valid stop request; false means no shutdown request is sent
    // to another server at start.
    handlers.addHandler(new ShutdownHandler(stopKey, true, false));

    VoyagerMetrics metrics = VoyagerMetrics.get();
    // The metrics handler wraps the whole collection, so it times every request. It is off unless
    // "http" metrics are enabled.
    if (metrics.config().isEnabled("http", false)) {
      InstrumentedHandler h = new InstrumentedHandler(metrics.registry(), metrics.name("http"));
      h.setHandler(handlers);
      server.setHandler(h);
    }
    else {
      // Run the handlers on the server
      server.setHandler(handlers);
    }

    // Make sure the server is stopped when the JVM terminates
    server.setDumpAfterStart( false );
    server.setDumpBeforeStop( false );
    server.setStopAtShutdown( true );

    Splash.screen().show( "Server Configured" );
  }

  /**
   * A destination starting with "http" is a Solr URL, used with an update queue of 50 and 3
   * threads. If the probe query fails, it prints an error and returns without dumping. Any other
   * destination is a file path that must not exist yet and whose parent folder must exist. The
   * source is always the embedded v0 index.
   */
  public void dumpIndexTo(String where) throws Throwable {
    SolrClient dumpSolr = null;

    File dumpIndex = null;
    if (where.startsWith("http")) {
      dumpSolr = new ConcurrentUpdateSolrClient(where, 50, 3);
      try {
        dumpSolr.query(new SolrQuery("*:*"));
      } catch (Exception ex) {
        System.err.println("Unable to connect to: " + where);
        return;
      }
    } else {
      dumpIndex = new File(where);
      if (dumpIndex.exists()) {
        shutdownWithError("DumpFile already exists: " + dumpIndex.getAbsolutePath(), null);
      }
      if (!dumpIndex.getAbsoluteFile().getParentFile().exists()) {
        shutdownWithError("DumpFile folder must exist: " + dumpIndex.getAbsolutePath(), null);
      }
    }

    File data = getDataDir();
    if (data == null) {
      shutdownWithError("missing required property: data.dir", null);
    }

    VoyagerCoreContainer container = new VoyagerCoreContainer();
    EmbeddedSolrServer solr = new EmbeddedSolrServer(container, VoyagerIndex.v0.id);

    DumpIndexTool tool = new DumpIndexTool();
    if (dumpIndex != null) {
      tool.writeIndex(solr, dumpIndex);
      System.out.println("wrote: " + dumpIndex.getAbsolutePath());
    } else {
      int count = tool.writeIndex(solr, dumpSolr, System.out);
      System.out.println("[DUMP] Loaded [" + count + "] writing to disk...");
      // Waits for the flush and for a new searcher, so the dump is visible when "done." is
      // printed.
      dumpSolr.commit(true, true);
      System.out.println("[DUMP] done.");
    }
  }

  /**
   * The steps run in this order: data folder, site settings, URLs, single-instance check, UTF-8,
   * folder checks, logging, server build, then start.
   */
  public void launch( boolean logging ) throws Exception
  {
    long startTime = System.currentTimeMillis();

    if (getDataDir() == null) {
      shutdownWithError("missing required property: data.dir", null);
    }

    SiteSettings siteSettings = SiteSettings.load();

    if (urls == null) {
      urls = readURL(siteSettings);
    }
    // Runs before initLogging, so the restart messages from that method still reach the real
    // console.
    abortIfAlreadyRunning();

    // Make sure we are encoding and locale is set
    VoyagerCommon.forceSystemUTF8();

    if( !data.exists() ) {
      shutdownWithError( "data.dir does not exists: '"+data.getCanonicalPath()+"'", null );
    }

    // Checked after abortIfAlreadyRunning, so starting a second copy opens the running one instead
    // of reporting a permissions error.
    if( !data.canWrite() ) {
      String user = System.getProperty( "user.name" );
      String path = data.getCanonicalPath();
      String err = "Check write permissions for data directory: "+path + "  (user="+user+")";
      shutdownWithError( err, null );
    }

    // --logging=false leaves System.out and System.err as they were.
    if (logging)
      initLogging();

    // Log useful information at record 1
    log.info( ":::::::::::::::" ); // makes a noticeable line in the log
    log.info( "VERSION: "+VoyagerCommon.getInstance().version + " ["+ DateUtil.FORMAT.DATETIME4.format( VoyagerCommon.getInstance().build_date )+"]" );
    log.info( "data: "+data.getAbsolutePath() );
    log.info( "url: "+urls.base() );
    log.info( "port: "+urls.port() );
    log.info( "context: "+urls.context() );
    log.info( "arch: "+JNI.ARCH.toString() );
    log.info( "MAIN: "+VoyagerJNI.getMainClassName() );
    log.info( "INFO: "+XStreamer.json.toXML( VoyagerCommon.getSystemInfo() ) );

    initServer(siteSettings);

    // Suppress Windows critical-error message boxes
    if( SystemUtils.IS_OS_WINDOWS ) {
      try {
        Kernel32_Ex.INSTANCE.SetErrorMode( 0x0001 );
      }
      catch( Exception ex ) {
        log.warn( "error setting windows error level", ex );
      }
    }

    // Default jetty.home to <temp>/jetty and create its work folder
    String jettyHome = System.getProperty("jetty.home");
    if (jettyHome == null) {
      File f = new File(VoyagerFolderProperties.getTempDir(), "jetty/work");
      f.mkdirs();
      System.setProperty("jetty.home", f.getParentFile().getAbsolutePath());
    }

    // Registered before start, so a StartupError posted while the webapp boots stops the process.
    VoyagerEvents.get().bus( "core" ).register(new StartupListener());

    try {
      beforeServerStarts();

      log.info( ">>> STARTING VOYAGER <<<" );
      Splash.screen().show( "starting host" );
      // beforeServerStarts runs before this and afterServerStarts after it, so an exception from
      // either hook, or from start itself, goes to the catch below.
      server.start();
      long elapsed = System.currentTimeMillis()-startTime;
      log.info( ">>> SERVER STARTED <<< "+DurationFormatUtils.formatDurationHMS( elapsed ) );

      afterServerStarts();
      Splash.screen().hide();
      // Blocks until the server stops, for example through the stop key or doShutdown, so launch
      // does not return while the server runs.
      server.join();
    }
    catch (Exception e) {
      e.printStackTrace();
      log.error( "error", e );
      Splash.screen().hide();
      shutdownWithError( "Error starting voyager: "+e.getMessage(), e );
    }
  }

  public abstract void beforeServerStarts() throws IOException;

  protected abstract void afterServerStarts();

  /**
   * Not static, so it reports through this launcher's log and shutdownWithError.
   */
  class StartupListener {
    @Subscribe
    public void handle(StartupError e) {
      Splash.screen().hide();
      log.error( e.message, e.error );
      shutdownWithError( e.message, e.error );
    }
  }

  /**
   * Returns true only for --info, which prints every system property and environment variable and
   * lets start-up go on. Any argument starting with --kill stops the processes found under the
   * apps folder and exits with 0, even if that fails. Other arguments return false.
   */
  private boolean checkStartupParam(String param, String[] args) {
    if (param.startsWith("--kill")) {
      Splash.screen().hide();
      String arg = null;
      int idx = param.indexOf('=');
      if (idx > 0) {
        arg = param.substring(idx + 1);
      }
      File folder = VoyagerFolderProperties.getAppsDir();
      try {
        int count = VoyagerProcessUtil.killall(folder.getAbsolutePath());
        System.out.println("Killed: " + count + " processes");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      System.exit(0);
    }

    if (param.equals("--info")) {
      Properties props = System.getProperties();
      for (Map.Entry<Object, Object> entry : props.entrySet()) {
        System.out.println("Info(PROP) " + entry.getKey() + " = " + entry.getValue());
      }
      for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
        System.out.println("Info(ENV) " + entry.getKey() + " = " + entry.getValue());
      }
      return true;
    }

    return false;
  }

  /**
   * Prints host details, rebuilds the temp folder, and installs the URLs globally before reading
   * the arguments. It then dumps or launches. Any Throwable ends in shutdownWithError.
   */
  public void init( String[] args )
  {
    File profile = null;
    System.out.println("Running:" + this.getClass().getName());
    try {
      System.out.println("trying to get localhost...");
      InetAddress addr = InetAddress.getLocalHost();
      System.out.println("HOST:" + addr.getHostName());
      System.out.println("IP:" + addr.getHostAddress());
      System.out.flush();
    } catch (UnknownHostException e) {
      e.printStackTrace();
      System.err.flush();
    }
    System.out.flush();

    // Rebuild the 'java.io.tmpdir' property
    VoyagerCommon.setJVMTemDir();

    String dumpIndex = null;

    // Parse the command line arguments
    boolean logging = true;

    // Check the URL being used before parsing command line
    readURL(SiteSettings.load());

    if (args != null && args.length > 0) {
      boolean hasConsolePassthough = false;
      for (String a : args) {
        System.out.println(" >" + a);
        // If several profiles are given, the last one wins.
        if (a.endsWith(".vprofile")) {
          profile = new File(a);
        } else if ("-console".equals(a)) {
          hasConsolePassthough = true;
        } else if ("--logging=false".equals(a)) {
          logging = false;
          System.out.println("Don't init logging");
        } else if (a.startsWith("--dump=")) {
          Splash.screen().hide();
          // Everything after the first '=' is kept and trimmed; for example "--dump= /tmp/out "
          // gives "/tmp/out".
          dumpIndex = a.substring(a.indexOf('=') + 1).trim();
        } else if (!checkStartupParam(a, args)) {
          System.out.println("Unknown command line: " + a);
        }
      }
    }

    // The absolute path is URL-encoded into the query. For example, /home/a.vprofile gives
    // load=%2Fhome%2Fa.vprofile.
    if (profile != null && profile.exists()) {
      try {
        gotopath = "manage/settings/profiles?load=" + URLEncoder.encode(profile.getAbsolutePath(), "utf-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    try {
      if (dumpIndex != null) {
        dumpIndexTo(dumpIndex);
        // Exits right after the dump, so no server is started in dump mode.
        System.exit(0);
      } else {
        // Proxy set-up runs one second later on the shared scheduler, so it does not hold up
        // launch.
        VoyagerCommon.scheduler.schedule(new Runnable() {
          @Override
          public void run() {
            VoyagerHttpClient.initProxyVole();
          }
        }, 1, TimeUnit.SECONDS);
        
        launch(logging);
      }
    } catch (Throwable t) {
      // When there is no message, or an empty one, the Throwable's toString is used instead.
      String msg = t.getLocalizedMessage();
      if (msg == null || msg.length() < 1)
        msg = t.toString();
      shutdownWithError( msg, t );
    }
    // Reached once launch returns, which normally means server.join has ended.
    System.out.println("done. [PID="+VoyagerJNI.getPID()+"]");
  }
}

/*
 * Builds an HTTP application on top of Router by loading configuration and serving requests
 * through the middleware chain. Each constructor does the same steps in a fixed order: it records
 * the start time, sets default properties, overlays properties from a classpath file, URL or
 * stream, and logs the result. Loading must come after the defaults, because it writes into the
 * Properties object that loadDefaultProperties creates. listen starts a server that wraps each
 * request in an AppHttpContext and runs the chain with a 404 fallback, and any exception becomes a
 * 500 response.
 */
package org.melsavo.router;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.melsavo.http.Http;
import org.melsavo.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Router {
  private static Logger logger = LoggerFactory.getLogger(App.class);

  /**
   * Nanosecond timestamp taken in init; done() subtracts it to report how long startup took until
   * the server was listening.
   */
  private long startTime;  

  public App() {
    init();
    loadDefaultProperties();
    initProperties("app.properties");
    printCurrentProperties();
  }

  public App(String propertiesFile) {
    init();
    loadDefaultProperties();
    initProperties(propertiesFile);
    printCurrentProperties();
  }

  public App(URL propertiesFileURL) {
    init();
    loadDefaultProperties();
    initProperties(propertiesFileURL);
    printCurrentProperties();
  }

  public App(InputStream propertiesInputStream) {
    init();
    loadDefaultProperties();
    initProperties(propertiesInputStream);
    printCurrentProperties();
  }

  private void init() {
    startTime = System.nanoTime();
    logger.info("App starting");
  }

  private void done(Http.HttpServer server) {
    // Example: 1,234,567,890 ns elapsed becomes 1234567.89 after dividing by 1000, rounds to
    // 1234568 µs, and is logged as "1.235" seconds.
    int durationInMicroSeconds = Math.round((System.nanoTime() - startTime) / 1000f);
    
    logger.info(
        "App started in {}s at http://{}:{}", 
        String.format("%.3f", (durationInMicroSeconds / 1000000f)),
        server.getHost(),
        server.getPort());
  }

  private void loadDefaultProperties() {
    logger.debug("Set default properties");    
    // Replaces any earlier Properties object, so every key loaded afterwards overrides these
    // defaults and any key missing from the file keeps its default.
    properties = new Properties();
    properties.setProperty("eroq.profile", "development");
    properties.setProperty("eroq.server.host", "127.0.0.1");
    properties.setProperty("eroq.server.port", "1980");
  }
  
  private void initProperties(String propertiesFileName) {
    if(propertiesFileName != null) {
      logger.debug("Looking in the classpath for a file named '" + propertiesFileName + "'");
      // ClassLoader.getResource returns null when the resource is absent, and the URL overload
      // then only logs it, so a missing file leaves the defaults in place.
      initProperties(Thread.currentThread().getContextClassLoader().getResource(propertiesFileName));
    } else {
      logger.debug("No file name provided");
    }
  }

  private void initProperties(URL propertiesFileURL) {
    InputStream propertiesInputStream = null;
    if(propertiesFileURL != null) {
      logger.debug("Found properties at " + propertiesFileURL.toString());
      try {
        propertiesInputStream = propertiesFileURL.openStream();
      } catch (IOException e) {
      }  
      // If openStream failed, the exception was ignored and the stream is still null, so the
      // defaults stay and the next call only logs this.
      initProperties(propertiesInputStream);
    } else {
      logger.debug("Could not find properties");
    }
  }
  
  private void initProperties(InputStream propertiesInputStream) {
    if(propertiesInputStream != null) {
      logger.debug("Opened properties input stream");
      try {
        properties.load(propertiesInputStream);
        logger.debug("Loaded properties successfully");
      } catch (IOException e) {
        // A read failure on a stream that did open aborts construction with an Error, unlike a
        // missing file, which is tolerated.
        throw new Error("Could not load properties", e);
      }
    } else {
      logger.debug("Could not open properties input stream");
    }    
  }
  
  private void printCurrentProperties() {
    logger.debug("Active application properties:");
    // Properties is a hash table, so the keys are logged in no set order.
    for(Object key : properties.keySet()) {
      Object value = properties.get(key);
      logger.debug("\t{} = {}", key, value);
    }
  }
  
  @Override
  public Properties getProperties() {
    return properties;
  }
  
  private void request(AppHttpContext ctx) throws Exception {
    // The fallback runs only when every registered middleware passes control on; it answers 404
    // with a body such as "Cannot GET /missing".
    run(ctx, () -> {
      ctx.setStatus(HttpStatus.NOT_FOUND);
      ctx.setBody("Cannot " + ctx.getMethod() + " " + ctx.getPath());
    });
  }  
  
  public void listen(Integer port, String host, Http.HttpServerListenCallback listenCallback) { 
    Http.HttpServer httpServer = Http.createServer((ctx) -> {
      // Each request gets its own context that is bound to this app, and all middleware for that
      // request shares it.
      AppHttpContext appCtx = new AppHttpContext(ctx, this);
      
      try {
        request(appCtx);
      } catch (Exception e) {
        logger.error("Request " + appCtx.getMethod() + " " + appCtx.getPath() + " failed", e);
        appCtx.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);
        appCtx.setBody("Internal Server Error");
      }
      
    });

    httpServer.listen(port, host, (server) -> {
      // Logs the startup time before handing the server to the caller's optional callback.
      done(server);

      if(listenCallback != null) {
        listenCallback.call(server);
      }
    });
  }

  public void listen(Http.HttpServerListenCallback listenCallback) {
    String host = properties.getProperty("eroq.server.host");    
    // Integer.valueOf throws NumberFormatException if the configured port is not numeric; the
    // default is 1980.
    Integer port = Integer.valueOf(properties.getProperty("eroq.server.port"));
    
    listen(port, host, listenCallback);    
  }

  public void listen(Integer port, String host) {
    listen(port, host, null);
  }

  public void listen() {
    // Uses the configured host and port and passes no callback.
    listen(null);
  }
  
}

/*
 * Wraps the JDK's built-in HTTP server behind a small listener API. createServer keeps one
 * HttpRequestListener. listen binds the socket and sends every request path to a handler, which
 * wraps the exchange in an HttpContext, calls the listener and then sends the reply. Listeners
 * only record status and body, so nothing reaches the client until the listener returns.
 */
package org.melsavo.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

public class Http {

  public interface HttpRequestListener {
    void handle(HttpContext ctx);
  }

  public interface HttpServerListenCallback {
    void call(HttpServer server);
  }

  public static HttpServer createServer(HttpRequestListener listener) {
    return new HttpServer(listener);
  }

  public static class HttpContext {
    private HttpExchange exchange;
    private HttpStatus status = HttpStatus.OK;
    private String body;

    HttpContext(HttpExchange exchange) {
      this.exchange = exchange;
    }

    public String getMethod() {
      return exchange.getRequestMethod();
    }

    public String getPath() {
      return exchange.getRequestURI().getPath();
    }

    public void setStatus(HttpStatus status) {
      this.status = status;
    }

    public void setBody(String body) {
      this.body = body;
    }

    void send() throws IOException {
      byte[] bytes = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
      // A null or empty body, and any HEAD request, is announced with length -1, meaning no body
      // follows, so HEAD replies carry headers only.
      boolean noBody = bytes.length == 0 || HttpVerb.HEAD.value().equals(getMethod());
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(status.getCode(), noBody ? -1 : bytes.length);
      if(!noBody) {
        try(OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      }
      exchange.close();
    }
  }

  public static class HttpServer {
    private HttpRequestListener listener;
    private com.sun.net.httpserver.HttpServer server;
    private String host;

    HttpServer(HttpRequestListener listener) {
      this.listener = listener;
    }

    public void listen(Integer port, String host, HttpServerListenCallback callback) {
      this.host = host;
      try {
        // Port 0 binds a port the system picks, and getPort reads it back from the bound address.
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(host, port), 0);
      } catch (IOException e) {
        throw new UncheckedIOException("Could not listen at " + host + ":" + port, e);
      }
      server.createContext("/", (exchange) -> {
        HttpContext ctx = new HttpContext(exchange);
        listener.handle(ctx);
        ctx.send();
      });
      server.start();

      // The callback runs after start, so the server already accepts requests when the callback
      // receives it.
      callback.call(this);
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return server.getAddress().getPort();
    }
  }
}

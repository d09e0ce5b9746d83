/*
 * Runs each App on a loopback server and checks replies through the JDK HTTP client, reduced to
 * "status body". The tests cover routing by verb and path, middleware order, mounted routers,
 * param handlers and loading the port from a properties file.
 */
package org.melsavo.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.melsavo.http.Http;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  private Http.HttpServer server;

  private void listen(App app) {
    // Port 0 lets the system pick a free port; the callback stores the server so call can read
    // that port.
    app.listen(0, "127.0.0.1", (server) -> this.server = server);
  }

  private String call(String method, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
        .method(method, HttpRequest.BodyPublishers.noBody()).build();
    HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    return response.statusCode() + " " + response.body();
  }

  private static String param(AppHttpContext ctx, String name) {
    // Route parameters come from the "params" attribute as a RouteParams; getLast takes the final
    // value of a repeated name.
    return ((RouteParams)ctx.getAttribute("params")).getLast(name);
  }

  @Test
  void listenServesAtTheHostAndPortOfLoadedProperties(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("test.properties"), "eroq.server.port=0\n");
    App app = new App(file.toUri().toURL());
    app.get("/", (ctx) -> ctx.setBody("up"));
    app.listen((server) -> this.server = server);

    // The file sets port 0, so the bound port comes from the system rather than being the fixed
    // value checked.
    assertNotEquals(1980, server.getPort());
    assertEquals("200 up", call("GET", "/"));
  }

  @Test
  void unmatchedRequestGets404() throws Exception {
    listen(new App());

    // With no routes the reply is 404, with a body naming the method and path.
    assertEquals("404 Cannot GET /nope", call("GET", "/nope"));
  }

  @Test
  void endpointsMatchVerbAndPath() throws Exception {
    App app = new App();
    EndpointMiddleware echo = (ctx) -> ctx.setBody(ctx.getMethod() + " " + param(ctx, "id"));
    app.get("/items/:id", echo);
    app.post("/items/:id", echo);
    app.put("/items/:id", echo);
    app.patch("/items/:id", echo);
    app.delete("/items/:id", echo);
    app.head("/items/:id", echo);
    app.options("/items/:id", echo);
    app.get("/only/:id", echo);
    app.all("/any/:id", echo);
    app.get("/fail/:id", (ctx) -> {
      ctx.setBody("partial");
      throw new IllegalStateException("boom");
    });
    listen(app);

    for(String verb : List.of("GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")) {
      assertEquals("200 " + verb + " 7", call(verb, "/items/7"));
    }
    // HEAD reaches the endpoint, but send drops the body for HEAD, leaving only the status.
    assertEquals("200 ", call("HEAD", "/items/7"));
    assertEquals("200 PUT 3", call("PUT", "/any/3"));
    assertEquals("404 Cannot POST /only/7", call("POST", "/only/7"));
    // A throwing endpoint yields 500 with a fixed body, in place of the "partial" text it set.
    assertEquals("500 Internal Server Error", call("GET", "/fail/7"));
  }

  @Test
  void middlewareRunsInOrderAndGoesOnOnlyThroughNext() throws Exception {
    App app = new App();
    app.use((ctx, next) -> {
      ctx.setAttribute("seen", "a");
      next.handle();
    });
    app.use((ctx, next) -> {
      if(ctx.getPath().equals("/stop")) {
        ctx.setBody(ctx.getAttribute("seen") + "b");
      } else {
        next.handle();
      }
    });
    app.get("/:any", (ctx) -> ctx.setBody(ctx.getAttribute("seen") + " endpoint"));
    listen(app);

    // The second middleware answers /stop without calling next, so the endpoint never runs, yet
    // the first middleware's attribute is still seen.
    assertEquals("200 ab", call("GET", "/stop"));
    assertEquals("200 a endpoint", call("GET", "/go"));
  }

  @Test
  void mountedRouterServesBelowItsPath() throws Exception {
    App app = new App();
    Router users = new Router();
    users.get("/*", (ctx) -> ctx.setBody(ctx.getAttribute("baseUrl") + " " + ctx.getAttribute("path")
        + " " + ctx.getAttribute("originalUrl")));
    app.route("/users/:id", users);
    listen(app);

    // Under the mount, baseUrl holds the matched prefix, path the rest and originalUrl the whole
    // request path; at the mount point itself, path is "/".
    assertEquals("200 /users/7 /books/3 /users/7/books/3", call("GET", "/users/7/books/3"));
    assertEquals("200 /users/7 / /users/7/", call("GET", "/users/7"));
  }

  @Test
  void paramMiddlewareRunsOnceBeforeTheEndpoint() throws Exception {
    App app = new App();
    AtomicInteger calls = new AtomicInteger();
    app.param("id", (ctx, next, id) -> {
      calls.incrementAndGet();
      ctx.setAttribute("user", "user " + id);
      next.handle();
    });
    app.param("id", (ctx, next, id) -> ctx.setAttribute("user", ctx.getAttribute("user") + " checked"));
    Router users = new Router();
    users.get("/", (ctx) -> ctx.setBody((String)ctx.getAttribute("user")));
    app.route("/users/:id", users);
    listen(app);

    // Both param handlers run in order before the endpoint, even though the second never calls
    // next, and the counter shows the first ran once.
    assertEquals("200 user 7 checked", call("GET", "/users/7"));
    assertEquals(1, calls.get());
  }
}

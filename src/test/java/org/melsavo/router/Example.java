/*
 * Builds an App with a middleware, two endpoints, an "id" param handler and a Router mounted at
 * "/users/:id", then calls listen with no arguments.
 */
package org.melsavo.router;

// The README's example: a caller's class that builds an App, registers handlers and listens
public class Example {
  public static void main(String[] args) {
    App app = new App();

    // Sets "greeting" for every request, then hands control on with next, which the endpoints
    // below need in order to run.
    app.use((ctx, next) -> {
      ctx.setAttribute("greeting", "Hello");
      next.handle();
    });

    app.get("/hello/:name", (ctx) -> {
      RouteParams params = (RouteParams)ctx.getAttribute("params");
      ctx.setBody(ctx.getAttribute("greeting") + ", " + params.getLast("name") + "\n");
    });

    app.post("/echo/:name", (ctx) -> {
      RouteParams params = (RouteParams)ctx.getAttribute("params");
      ctx.setBody("Posted " + params.getLast("name") + "\n");
    });

    app.param("id", (ctx, next, id) -> {
      ctx.setAttribute("user", "user " + id);
      next.handle();
    });

    Router users = new Router();
    users.get("/", (ctx) -> ctx.setBody("Profile of " + ctx.getAttribute("user") + "\n"));
    users.get("/books/:book", (ctx) -> {
      RouteParams params = (RouteParams)ctx.getAttribute("params");
      // Going by the mount test, GET /users/7/books/3 gives book 3, baseUrl "/users/7" and path
      // "/books/3".
      ctx.setBody("Book " + params.getLast("book") + " of " + ctx.getAttribute("user")
          + " (baseUrl=" + ctx.getAttribute("baseUrl") + " path=" + ctx.getAttribute("path")
          + " originalUrl=" + ctx.getAttribute("originalUrl") + ")\n");
    });
    app.route("/users/:id", users);

    app.listen();
  }
}

/*
 * Chain step that handles the context and may call next to continue routing.
 */
package org.melsavo.router;

public interface Middleware {
  void run(AppHttpContext ctx, AppNextMiddlewareHandler next);
}

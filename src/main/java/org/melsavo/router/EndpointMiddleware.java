/*
 * Final request handler: it gets the context but no next callback, so it ends routing.
 */
package org.melsavo.router;

public interface EndpointMiddleware {
  void run (AppHttpContext ctx);
}

/*
 * Callback a middleware calls to hand control to the next handler in the chain.
 */
package org.melsavo.router;

public interface AppNextMiddlewareHandler {
  void handle();
}

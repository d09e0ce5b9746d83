/*
 * Handler for one named route parameter; it is given that parameter's value and a next callback.
 */
package org.melsavo.router;

public interface ParamMiddleware { 
  void run(AppHttpContext ctx, AppNextMiddlewareHandler next, String val);
}

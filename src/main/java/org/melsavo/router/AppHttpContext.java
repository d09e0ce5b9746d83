/*
 * Wraps one request's Http.HttpContext with its App and a map of named attributes that handlers
 * share. Status and body pass straight through, while getPath reads the "path" attribute, which
 * starts out as the request path.
 */
package org.melsavo.router;

import java.util.HashMap;
import java.util.Map;

import org.melsavo.http.Http;
import org.melsavo.http.HttpStatus;

public class AppHttpContext {
  private Http.HttpContext httpContext;
  private App app;
  private Map<String, Object> attributes;

  public AppHttpContext(Http.HttpContext httpContext, App app) {
    this(httpContext, app, new HashMap<String, Object>());
    attributes.put("path", httpContext.getPath());
  }

  private AppHttpContext(Http.HttpContext httpContext, App app, Map<String, Object> attributes) {
    this.httpContext = httpContext;
    this.app = app;
    this.attributes = attributes;
  }

  /**
   * Copies the attribute map shallowly, so attributes set through the copy stay out of this
   * context, while status and body still go to the same response.
   */
  public AppHttpContext createTemporaryContext() {
    return new AppHttpContext(httpContext, app, new HashMap<String, Object>(attributes));
  }

  public String getMethod() {
    return httpContext.getMethod();
  }

  public String getPath() {
    return (String)attributes.get("path");
  }

  public void setStatus(HttpStatus status) {
    httpContext.setStatus(status);
  }

  public void setBody(String body) {
    httpContext.setBody(body);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}

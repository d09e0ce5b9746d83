/*
 * Lists request methods; value returns the constant name, which matches the exchange's method
 * string.
 */
package org.melsavo.http;

public enum HttpVerb {
  GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS;

  public String value() {
    return name();
  }
}

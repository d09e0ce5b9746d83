/*
 * Pairs each response status with the numeric code that send passes to the exchange.
 */
package org.melsavo.http;

public enum HttpStatus {
  OK(200),
  NOT_FOUND(404),
  INTERNAL_SERVER_ERROR(500);

  private final int code;

  HttpStatus(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

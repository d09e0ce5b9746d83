/*
 * Pairs the parameters pulled from a matched path with the regex Matcher; Router uses the
 * Matcher's end offset to split mounted paths.
 */
package org.melsavo.router;

import java.util.regex.Matcher;

public class RouteMatch {
  private RouteParams params;
  private Matcher matcher;

  public RouteMatch(RouteParams params, Matcher matcher) {
    this.params = params;
    this.matcher = matcher;
  }
  
  public RouteParams getParams() {
    return params;
  }
  
  public Matcher getMatcher() {
    return matcher;
  }

}

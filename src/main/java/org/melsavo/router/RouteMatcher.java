/*
 * Compiles an Express-style route into an anchored regex and matches request paths against it.
 * Builder gathers the path and the end flag, PathMatcher builds the pattern and its ordered keys,
 * and match pairs each capture group with its key in a RouteParams.
 */
package org.melsavo.router;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMatcher {
  private PathMatcher pathMatcher;

  private RouteMatcher(PathMatcher pathMatcher) {
    this.pathMatcher = pathMatcher;
  }

  public PathMatcher getPathMatcher() {
    return pathMatcher;
  }

  public RouteMatch match(String path) {
    Matcher matcher = pathMatcher.getPattern().matcher(path);
    // find is enough here, since every compiled pattern starts with ^.
    if(!matcher.find()) {
      return null;
    }

    RouteParams params = new RouteParams();
    // Each token adds one capture group and literal text is quoted, so group i + 1 belongs to
    // keys.get(i).
    for(int i = 0; i < pathMatcher.keys.size(); i++) {
      params.add(pathMatcher.keys.get(i), matcher.group(i + 1));
    }
    return new RouteMatch(params, matcher);
  }

  @Override
  public String toString() {
    return pathMatcher.getPattern().pattern();
  }

  public static class Builder {
    private String path;
    private boolean end = true;

    private Builder(String path) {
      this.path = path;
    }

    public static Builder createWithPath(String path) {
      return new Builder(path);
    }

    public Builder end(boolean end) {
      this.end = end;
      return this;
    }

    public RouteMatcher build() {
      return new RouteMatcher(new PathMatcher(path, end));
    }
  }

  // Compiles an Express-style path: ':name' takes one segment, '*' takes anything (keyed 0, 1, ...)
  public static class PathMatcher {
    private static final Pattern TOKEN = Pattern.compile(":(\\w+)|\\*");

    private Pattern pattern;
    private List<Object> keys = new ArrayList<Object>();

    PathMatcher(String path, boolean end) {
      // Dropping one trailing slash makes "/users/" compile like "/users". "/" becomes empty, so
      // it matches at the start of any path when end is false.
      if(path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }

      StringBuilder regex = new StringBuilder("^");
      Matcher token = TOKEN.matcher(path);
      int last = 0;
      int index = 0;
      while(token.find()) {
        regex.append(Pattern.quote(path.substring(last, token.start())));
        if(token.group(1) != null) {
          keys.add(token.group(1));
          regex.append("([^/]+)");
        } else {
          keys.add(index++);
          regex.append("(.*)");
        }
        last = token.end();
      }
      regex.append(Pattern.quote(path.substring(last)));
      // With end set, only an optional slash may follow. Without it, the match must stop before a
      // slash or at the end, so "/users" takes "/users/7" but not "/usersx".
      regex.append(end ? "/?$" : "(?=/|$)");

      pattern = Pattern.compile(regex.toString());
    }

    public Pattern getPattern() {
      return pattern;
    }
  }
}

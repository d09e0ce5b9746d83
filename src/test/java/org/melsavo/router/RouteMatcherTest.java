/*
 * Checks compiled route patterns directly through the Builder, covering full matches with end set
 * and prefix matches without it.
 */
package org.melsavo.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class RouteMatcherTest {
  private static RouteMatch match(String pattern, boolean end, String path) {
    return RouteMatcher.Builder.createWithPath(pattern).end(end).build().match(path);
  }

  @Test
  void matchesExpressStylePaths() {
    assertEquals("7", match("/users/:id", true, "/users/7/").getParams().getLast("id"));
    assertNull(match("/users/:id", true, "/users/7/books"));
    assertNull(match("/users/:id", true, "/users/"));
    assertNull(match("/a.b", true, "/axb"));

    // The first * is greedy but must leave "/x/" for the literal, so it takes "a/b"; the stars are
    // keyed 0 and 1 in order.
    RouteParams stars = match("/*/x/*", true, "/a/b/x/c.txt").getParams();
    assertEquals(List.of(0, 1), List.copyOf(stars.keys()));
    assertEquals("a/b", stars.getLast(0));
    assertEquals("c.txt", stars.getLast(1));

    assertEquals(List.of("1", "2"), match("/:id/:id", true, "/1/2").getParams().getAll("id"));
  }

  @Test
  void prefixMatchEndsAtASegment() {
    // Without end, the match stops after the parameter, so Matcher.end() gives 8, the length of
    // "/users/7", with or without the trailing slash.
    assertEquals(8, match("/users/:id", false, "/users/7/books").getMatcher().end());
    assertEquals(8, match("/users/:id", false, "/users/7/").getMatcher().end());
    assertNull(match("/users", false, "/usersx"));
    assertEquals(0, match("/", false, "/anything").getMatcher().end());
  }
}

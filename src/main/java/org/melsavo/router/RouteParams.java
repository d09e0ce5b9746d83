/*
 * Collects route parameters in insertion order and lets a key repeated in a pattern hold several
 * values.
 */
package org.melsavo.router;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouteParams {
  private Map<Object, List<String>> params = new LinkedHashMap<Object, List<String>>();

  public void add(Object key, String value) {
    params.computeIfAbsent(key, (k) -> new ArrayList<String>()).add(value);
  }

  public Set<Object> keys() {
    return params.keySet();
  }

  public List<String> getAll(Object key) {
    return params.get(key);
  }

  public String getLast(Object key) {
    List<String> values = params.get(key);
    // Unknown keys give null; a stored key always has at least one value, because lists are only
    // created through add.
    return (values != null) ? values.get(values.size() - 1) : null;
  }
}

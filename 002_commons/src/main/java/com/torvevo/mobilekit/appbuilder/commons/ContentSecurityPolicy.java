package com.torvevo.mobilekit.appbuilder.commons;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Content security policy collection - a key/value map with directives as keys and possible values as sets.
 */
public class ContentSecurityPolicy extends LinkedHashMap<String, Set<String>> {
  /**
   * Copies this policy.
   *
   * @return a copy of this policy
   */
  public ContentSecurityPolicy copy() {
    final ContentSecurityPolicy copy = new ContentSecurityPolicy();
    // Each value set is copied, so adding directives to the copy leaves this policy unchanged. Key
    // order is kept.
    entrySet().forEach(e -> copy.put(e.getKey(), new LinkedHashSet<>(e.getValue())));
    return copy;
  }

  /**
   * Adds values to a policy directive.
   *
   * @param key    the directive key
   * @param values the values to add
   */
  public void addDirectives(final String key, final String... values) {
    // The first call for a key creates its set, even when no values are given. Repeated values are
    // dropped and the first insertion order is kept.
    Set<String> set = get(key);
    if (set == null) {
      set = new LinkedHashSet<>();
      put(key, set);
    }
    for (String value : values) {
      set.add(value);
    }
  }
}

/*
 * Caches values by string key in a concurrent map and records each insertion in a queue, so once
 * the map grows past maxEntries the earliest inserted entries are removed and closed first.
 * getOrBuild checks the map, builds on a miss, then publishes with putIfAbsent, so concurrent
 * misses on one key keep one winner and close the rest. close removes and closes every entry;
 * values that are not AutoCloseable are just dropped.
 */
package io.pelralix.embedding;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Small FIFO-bounded cache for remote provider clients and HTTP transports. */
final class BoundedClientCache<V> implements AutoCloseable {

  static final int DEFAULT_MAX_ENTRIES = 64;

  private final int maxEntries;
  private final ConcurrentHashMap<String, V> values = new ConcurrentHashMap<>();
  /**
   * Can hold stale entries whose map value was already removed; eviction passes over them through
   * the two-argument remove.
   */
  private final Queue<Map.Entry<String, V>> insertionOrder = new ConcurrentLinkedQueue<>();

  BoundedClientCache() {
    this(DEFAULT_MAX_ENTRIES);
  }

  BoundedClientCache(int maxEntries) {
    if (maxEntries <= 0) {
      throw new IllegalArgumentException("maxEntries must be positive");
    }
    this.maxEntries = maxEntries;
  }

  <E extends Exception> V getOrBuild(String key, Builder<V, E> builder) throws E {
    V existing = values.get(key);
    if (existing != null) {
      return existing;
    }
    V built = builder.build();
    if (built == null) {
      throw new IllegalStateException("cache builder returned null");
    }
    // Building happens outside the map, so a slow builder does not block other keys, at the cost
    // of building extra values for a contested key.
    V raced = values.putIfAbsent(key, built);
    if (raced != null) {
      closeQuietly(built);
      return raced;
    }
    insertionOrder.add(Map.entry(key, built));
    evictToBound();
    return built;
  }

  private void evictToBound() {
    // With 64 entries, the 65th insertion polls the oldest queue entry and closes it, bringing the
    // size back to 64.
    while (values.size() > maxEntries) {
      Map.Entry<String, V> eldest = insertionOrder.poll();
      if (eldest == null) {
        return; // A concurrent close removed everything.
      }
      // Guard against evicting a newer value if the key was replaced/removed
      // by an interleaving operation after the stale queue entry was recorded.
      if (values.remove(eldest.getKey(), eldest.getValue())) {
        closeQuietly(eldest.getValue());
      }
    }
  }

  private static void closeQuietly(Object value) {
    if (value instanceof AutoCloseable closeable) {
      try {
        closeable.close();
      } catch (Exception ignored) {
        // Closing a cached client must not mask the caller's outcome.
      }
    }
  }

  int size() {
    return values.size();
  }

  int maxEntries() {
    return maxEntries;
  }

  @Override
  public void close() {
    for (Map.Entry<String, V> entry : values.entrySet()) {
      // The two-argument remove closes only a value still mapped at that moment, so a concurrent
      // eviction and close never close the same entry twice.
      if (values.remove(entry.getKey(), entry.getValue())) {
        closeQuietly(entry.getValue());
      }
    }
    insertionOrder.clear();
  }

  @FunctionalInterface
  interface Builder<V, E extends Exception> {
    V build() throws E;
  }
}

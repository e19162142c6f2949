package io.pelralix.graph;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Corpus-derived Resnik information content. A concept's frequency is its own corpus count plus
 * that of every descendant, rolled up once at build time over the graph so that lookups are a
 * cheap map read.
 *
 * <p>Counting is DAG-safe: each leaf's occurrence is added exactly once to each concept in its
 * ancestor <em>closure</em> (not once per path), so a multi-parent node is not double counted. The
 * closure walk tracks visited nodes, so it is cycle-safe.
 */
public final class InformationContent {

  private final Map<Long, Long> propagated = new HashMap<>();
  private final long total;

  private InformationContent(Map<Long, Long> propagated, long total) {
    // The counts are copied into a map owned by this instance.
    this.propagated.putAll(propagated);
    this.total = total;
  }

  /**
   * Builds IC from per-entity corpus counts; non-positive counts are skipped. Each count is added
   * once to each concept in the entity's ancestor closure, AND to the entity itself (Resnik).
   * {@code total} is the maximum propagated weight, so a concept with that weight has IC 0 and
   * every other known concept has {@code -log(freq/total) >= 0}.
   */
  public static InformationContent from(GraphIndex graph, Map<Long, Long> leafCounts)
      throws IOException {
    Map<Long, Long> acc = new HashMap<>();
    for (Map.Entry<Long, Long> e : leafCounts.entrySet()) {
      long count = e.getValue();
      // Such entities get no entry unless they are reached from another entity's closure.
      if (count <= 0) {
        continue;
      }
      // The closure is a set, so with leaf L (count 5) under A and B, which both sit under R, R
      // gains 5, not 10.
      for (long ancestor : closure(graph, e.getKey())) {
        acc.merge(ancestor, count, Long::sum);
      }
    }
    // With no positive counts, total stays 0 and of() returns NaN for every id.
    long max = 0;
    for (long v : acc.values()) {
      max = Math.max(max, v);
    }
    return new InformationContent(acc, max);
  }

  /** All ids reachable from {@code leaf} following forward edges, including {@code leaf} itself. */
  private static Set<Long> closure(GraphIndex graph, long leaf) throws IOException {
    Set<Long> seen = new HashSet<>();
    seen.add(leaf);
    Deque<Long> pending = new ArrayDeque<>();
    pending.add(leaf);
    while (pending.isEmpty() == false) {
      for (long parent : graph.neighbors(pending.poll())) {
        // add returns false for ids already seen, which ends cycles and skips repeat paths.
        if (seen.add(parent)) {
          pending.add(parent);
        }
      }
    }
    return seen;
  }

  /** Resnik IC for {@code id} (corpus + descendants), or {@code NaN} if unknown / unseen. */
  public double of(long id) {
    Long f = propagated.get(id);
    if (f == null || f <= 0 || total <= 0) {
      return Double.NaN;
    }
    // Uses the natural log: a frequency of 25 against a total of 100 gives -ln 0.25, about 1.386.
    return -Math.log((double) f / (double) total);
  }

  /** Propagated corpus frequency for {@code id}, or 0 if unseen. */
  public long frequency(long id) {
    return propagated.getOrDefault(id, 0L);
  }

  /** Total corpus weight (max propagated frequency). */
  public long total() {
    return total;
  }

  /** Number of concepts with recorded frequency. */
  public int size() {
    return propagated.size();
  }
}

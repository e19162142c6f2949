package io.pelralix.graph;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Similarity between two concepts in a subsumption graph.
 *
 * <p>The depth-based measures (Wu-Palmer, path) need only the hierarchy; the
 * information-content measures (Resnik, Lin, Jiang-Conrath) also need an
 * {@link InformationContent}. All of them rest on the same two operations: the
 * ancestor sets and the least common subsumers.
 *
 * <p>Scoring a whole vocabulary against one source needs the reversed graph as
 * well, so candidates can be reached by descending from the source's ancestors.
 */
public final class ConceptSimilarity {

  /** The measures, and whether each needs a corpus behind it. */
  public enum Measure {
    WU_PALMER(false), PATH(false), RESNIK(true), LIN(true), JIANG_CONRATH(true);

    private final boolean needsCorpus;

    Measure(boolean needsCorpus) {
      this.needsCorpus = needsCorpus;
    }

    /** Whether computing it needs information content. */
    public boolean needsCorpus() {
      return needsCorpus;
    }
  }

  /**
   * What scoring a vocabulary returned: the candidates sorted by id, their scores,
   * and whether the walk stopped at the candidate cap.
   */
  public record Scored(long[] concepts, float[] scores, boolean truncated) {}

  private final GraphIndex graph;
  private final int maxNodes;
  private final InformationContent ic;
  /** Parent-to-child reversal of {@code graph}, when scoring a vocabulary needs it. */
  private final GraphIndex descendants;

  /**
   * Depths are memoised and never evicted, so the graph must not change under one instance. This
   * map and the resolving set are unsynchronized, so calls on one instance must not overlap across
   * threads.
   */
  private final Map<Long, Integer> depthCache = new HashMap<>();

  /** Concepts whose depth is being computed, so a cycle returns instead of recursing forever. */
  private final Set<Long> resolving;

  /** For the depth-based measures, which need no corpus. */
  public ConceptSimilarity(GraphIndex graph, int maxNodes) {
    this(graph, maxNodes, null);
  }

  /** For the measures that need information content. */
  public ConceptSimilarity(GraphIndex graph, int maxNodes, InformationContent ic) {
    this(graph, null, maxNodes, ic);
  }

  /** With the reverse graph, for scoring a vocabulary against a source. */
  public ConceptSimilarity(
      GraphIndex graph, GraphIndex descendants, int maxNodes, InformationContent ic) {
    this.graph = graph;
    this.descendants = descendants;
    this.maxNodes = maxNodes;
    this.ic = ic;
    this.resolving = new HashSet<>();
  }

  /**
   * Scores every concept that shares a subsumer with {@code source}, by walking
   * up from the source and down the descent graph. The ceiling on each ancestor
   * stops the walk once no remaining ancestor can reach the threshold.
   *
   * @param maxCandidates the most candidates to keep; reaching it ends the walk and
   *     sets {@code truncated}
   * @return the scored candidates and whether the walk was cut short
   */
  public Scored scoreAgainst(
      long source, Measure measure, double minSimilarity, int maxCandidates) throws IOException {
    if (descendants == null) {
      throw new IllegalStateException(
          "scoring a vocabulary needs the reversed graph as well as the forward one");
    }
    if (measure.needsCorpus()) {
      requireCorpus();
    }

    // The source is its own ancestor at distance zero, so its own descendants are candidates too.
    // The map is bounded by maxNodes.
    Map<Long, Integer> up = ancestors(source);
    List<Long> ascending = new ArrayList<>(up.keySet());
    Map<Long, Double> magnitude = new HashMap<>();
    for (Long concept : ascending) {
      // Magnitude is information content for the corpus measures and depth otherwise. Information
      // content may be NaN, which nanToNegative later turns into a skip.
      magnitude.put(concept, measure.needsCorpus() ? ic.of(concept) : (double) depth(concept));
    }
    // Largest magnitude first: the ceiling grows with the magnitude, so it only
    // falls as the walk goes on and a ceiling below the threshold ends it.
    ascending.sort((a, b) ->
        Double.compare(nanToNegative(magnitude.get(b)), nanToNegative(magnitude.get(a))));

    double sourceMagnitude = measure.needsCorpus() ? ic.of(source) : depth(source);
    Map<Long, Double> scored = new HashMap<>();
    boolean truncated = false;

    for (Long ancestor : ascending) {
      double ancestorMagnitude = nanToNegative(magnitude.get(ancestor));
      // Unknown magnitude: nothing to bound this ancestor by, so skip it.
      if (ancestorMagnitude < 0) continue;
      // Every remaining ancestor has a ceiling no higher than this one.
      if (bound(measure, sourceMagnitude, ancestorMagnitude) < minSimilarity) break;
      // Each descent includes the ancestor itself and is capped by maxNodes alone. Its truncation
      // flag is discarded, so a descent cut by maxNodes does not set truncated.
      for (long candidate :
          descendants.reachable(ancestor, Integer.MAX_VALUE, maxNodes, new boolean[1])) {
        // Only kept candidates are remembered. One that failed the threshold is scored again if
        // another ancestor reaches it.
        if (scored.containsKey(candidate)) continue;
        // The cap is checked before scoring another candidate.
        if (scored.size() >= maxCandidates) {
          truncated = true;
          break;
        }
        double value = score(measure, source, candidate);
        // NaN scores are dropped along with scores under the threshold.
        if (!Double.isNaN(value) && value >= minSimilarity) {
          scored.put(candidate, value);
        }
      }
      if (truncated) break;
    }

    // Ids come out ascending, scores parallel to them and narrowed to float.
    long[] ids = scored.keySet().stream().mapToLong(Long::longValue).sorted().toArray();
    float[] values = new float[ids.length];
    for (int i = 0; i < ids.length; i++) {
      values[i] = scored.get(ids[i]).floatValue();
    }
    return new Scored(ids, values, truncated);
  }

  /**
   * Missing and NaN both become -1. That sorts last in the descending order and is skipped by the
   * loop.
   */
  private static double nanToNegative(Double d) {
    return d == null || Double.isNaN(d) ? -1 : d;
  }

  /**
   * An upper bound on the score with anything under the ancestor whose magnitude
   * is {@code ancestorMagnitude}, so a walk stops as soon as it cannot clear the
   * threshold.
   */
  private static double bound(Measure measure, double sourceMagnitude, double ancestorMagnitude) {
    // Wu-Palmer example: source depth 4 and ancestor depth 2 give a ceiling of 2*2/6 = 0.667.
    // Jiang-Conrath example: source 5 and ancestor 3 give 1/(1+2) = 0.333. PATH and a zero
    // denominator give 1, so those never end the walk.
    return switch (measure) {
      case WU_PALMER, LIN -> {
        double denominator = sourceMagnitude + ancestorMagnitude;
        yield denominator == 0 ? 1 : 2 * ancestorMagnitude / denominator;
      }
      case PATH -> 1;
      case RESNIK -> ancestorMagnitude;
      case JIANG_CONRATH -> 1 / (1 + Math.max(0, sourceMagnitude - ancestorMagnitude));
    };
  }

  private double score(Measure measure, long a, long b) throws IOException {
    return switch (measure) {
      case WU_PALMER -> wuPalmer(a, b);
      case PATH -> pathSimilarity(a, b);
      case RESNIK -> resnik(a, b);
      case LIN -> lin(a, b);
      case JIANG_CONRATH -> jiangConrath(a, b);
    };
  }

  /**
   * The information content of the most informative least common subsumer, or
   * {@code NaN} when none has a known value.
   */
  public double subsumerInformation(long a, long b) throws IOException {
    requireCorpus();
    // Starting at NaN lets the first known value win. With no subsumers, or none with a known
    // value, NaN is returned.
    double best = Double.NaN;
    for (long subsumer : leastCommonSubsumers(a, b)) {
      double value = ic.of(subsumer);
      // Subsumers with unknown information are skipped.
      if (!Double.isNaN(value) && (Double.isNaN(best) || value > best)) best = value;
    }
    return best;
  }

  /** Shared information (Resnik): the information content of the common subsumer. */
  public double resnik(long a, long b) throws IOException {
    return subsumerInformation(a, b);
  }

  /**
   * Lin's measure: shared information against what the two concepts carry jointly,
   * in {@code [0, 1]}, or {@code NaN} when any of the values is unknown.
   */
  public double lin(long a, long b) throws IOException {
    requireCorpus();
    // Identical concepts score 1 without any subsumer lookup, unless their own information is
    // unknown.
    if (a == b) {
      return Double.isNaN(ic.of(a)) ? Double.NaN : 1;
    }
    double shared = subsumerInformation(a, b);
    double ia = ic.of(a);
    double ib = ic.of(b);
    if (Double.isNaN(shared) || Double.isNaN(ia) || Double.isNaN(ib)) return Double.NaN;
    double total = ia + ib;
    // Two concepts carrying no information score zero rather than dividing by zero.
    return total == 0 ? 0 : 2 * shared / total;
  }

  /**
   * Jiang-Conrath: the information each concept holds beyond the common subsumer,
   * taken as a distance {@code d} and returned as {@code 1 / (1 + d)}.
   *
   * @return a similarity in {@code (0, 1]}, or {@code NaN} when either concept or
   *     the common subsumer has no known information content
   */
  public double jiangConrath(long a, long b) throws IOException {
    requireCorpus();
    double ia = ic.of(a);
    double ib = ic.of(b);
    if (Double.isNaN(ia) || Double.isNaN(ib)) {
      return Double.NaN;
    }
    if (a == b) {
      return 1;
    }
    double shared = subsumerInformation(a, b);
    if (Double.isNaN(shared)) {
      return Double.NaN;
    }
    // The clamp keeps the result in (0, 1] if shared exceeds the mean of ia and ib. Example: ia 3,
    // ib 5, shared 2 give distance 4 and similarity 0.2.
    double distance = Math.max(0, (ia + ib) - 2 * shared);
    return 1D / (1 + distance);
  }

  private void requireCorpus() {
    if (ic == null) {
      throw new IllegalStateException(
          "this measure needs information content, which is a fact about a corpus; "
              + "construct with one");
    }
  }

  /** Ancestors of a concept with the distance to each, the concept itself at zero. */
  public Map<Long, Integer> ancestors(long concept) throws IOException {
    Map<Long, Integer> seen = new HashMap<>();
    seen.put(concept, 0);
    Deque<Long> frontier = new ArrayDeque<>();
    frontier.add(concept);
    int hops = 0;
    // The cap is checked once per layer, so the map can exceed maxNodes by one layer of parents.
    // putIfAbsent keeps the first, shortest hop count, since layers go outward one hop at a time.
    while (!frontier.isEmpty() && seen.size() < maxNodes) {
      hops++;
      Deque<Long> next = new ArrayDeque<>();
      for (long node : frontier) {
        for (long parent : graph.neighbors(node)) {
          if (seen.putIfAbsent(parent, hops) == null) next.add(parent);
        }
      }
      frontier = next;
    }
    return seen;
  }

  /**
   * Depth from the root: the longest path up through all parents, a root at zero.
   */
  public int depth(long concept) throws IOException {
    Integer cached = depthCache.get(concept);
    if (cached != null) return cached;
    // A concept met again while its own depth resolves counts as 0. Depths computed through such a
    // cycle are cached as found, so they depend on the concept asked first.
    if (!resolving.add(concept)) return 0; // a cycle either way
    try {
      // Starting at -1 gives a concept with no parents depth 0. Recursion uses one frame per level
      // and is not bounded by maxNodes.
      int deepest = -1;
      for (long parent : graph.neighbors(concept)) {
        deepest = Math.max(deepest, depth(parent));
      }
      int value = deepest + 1;
      depthCache.put(concept, value);
      return value;
    } finally {
      resolving.remove(concept);
    }
  }

  /**
   * The common subsumers of both that are not an ancestor of another common
   * subsumer. A polyhierarchy can have several.
   */
  public List<Long> leastCommonSubsumers(long a, long b) throws IOException {
    Map<Long, Integer> ancestorsOfA = ancestors(a);
    Map<Long, Integer> ancestorsOfB = ancestors(b);
    Set<Long> common = new HashSet<>(ancestorsOfA.keySet());
    common.retainAll(ancestorsOfB.keySet());
    if (common.isEmpty()) return List.of();

    // Keep only the common subsumers that subsume no other common subsumer.
    List<Long> result = new ArrayList<>();
    // Each concept is in its own ancestor map, hence the other != candidate test. Each check
    // recomputes ancestors(other), so the cost grows with the square of the common set.
    for (long candidate : common) {
      boolean subsumesAnother = false;
      for (long other : common) {
        if (other != candidate && ancestors(other).containsKey(candidate)) {
          subsumesAnother = true;
          break;
        }
      }
      if (!subsumesAnother) result.add(candidate);
    }
    return result;
  }

  /**
   * Wu-Palmer: twice the deepest common subsumer over the sum of the two depths,
   * in {@code [0, 1]}.
   */
  public double wuPalmer(long a, long b) throws IOException {
    // Example: deepest subsumer at depth 2, concepts at depths 3 and 5, gives 4/8 = 0.5. Two roots
    // sum to depth 0 and score 0.
    if (a == b) return 1;
    List<Long> lcs = leastCommonSubsumers(a, b);
    if (lcs.isEmpty()) return 0;
    int deepest = 0;
    for (long subsumer : lcs) deepest = Math.max(deepest, depth(subsumer));
    int depthSum = depth(a) + depth(b);
    return depthSum == 0 ? 0 : (2.0 * deepest) / depthSum;
  }

  /** Shortest path through a common ancestor, scored as {@code 1 / (1 + hops)}. */
  public double pathSimilarity(long a, long b) throws IOException {
    if (a == b) return 1;
    Map<Long, Integer> ancestorsOfA = ancestors(a);
    Map<Long, Integer> ancestorsOfB = ancestors(b);
    // Hops are summed up from each side to a shared ancestor and minimised. Example: 2 + 1 = 3
    // gives 0.25. No shared ancestor scores 0.
    int best = Integer.MAX_VALUE;
    for (Map.Entry<Long, Integer> entry : ancestorsOfA.entrySet()) {
      Integer other = ancestorsOfB.get(entry.getKey());
      if (other != null) best = Math.min(best, entry.getValue() + other);
    }
    return best == Integer.MAX_VALUE ? 0 : 1.0 / (1 + best);
  }
}

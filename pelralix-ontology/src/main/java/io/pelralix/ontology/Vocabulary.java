package io.pelralix.ontology;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * RDF predicates an adapter recognizes, and the relation fields they map to.
 *
 * <p>Two predicates that form an inverse pair point at the same field; the
 * inverse one is kept apart so its direction can be told. Label predicates split
 * into preferred and alternate.
 *
 * <p>Within one builder a predicate is either forward or inverse, never both;
 * {@link Builder#build} fails otherwise.
 */
public final class Vocabulary {

    private final Map<String, String> forward;
    /**
     * Kept apart from forward so isInverse can tell direction. In SKOS, narrower maps to "broader"
     * and isInverse returns true for it.
     */
    private final Map<String, String> inverse;
    /**
     * A predicate may be in both label sets; nothing here keeps them disjoint.
     */
    private final Set<String> preferredLabels;
    private final Set<String> alternateLabels;

    private Vocabulary(Map<String, String> forward, Map<String, String> inverse,
                       Set<String> preferredLabels, Set<String> alternateLabels) {
        // Map.copyOf and Set.copyOf make these unmodifiable and throw NullPointerException on a
        // null predicate or field, so nulls given to the builder fail here. Later changes to a
        // builder do not reach a Vocabulary already built from it.
        this.forward = Map.copyOf(forward);
        this.inverse = Map.copyOf(inverse);
        this.preferredLabels = Set.copyOf(preferredLabels);
        this.alternateLabels = Set.copyOf(alternateLabels);
    }

    /** SKOS: the broader/narrower hierarchy, plain and transitive, and the preferred, alternate and hidden labels. */
    public static final Vocabulary SKOS = Vocabulary.builder()
            .forward("http://www.w3.org/2004/02/skos/core#broader", "broader")
            .inverse("http://www.w3.org/2004/02/skos/core#narrower", "broader")
            .forward("http://www.w3.org/2004/02/skos/core#broaderTransitive", "broader")
            .inverse("http://www.w3.org/2004/02/skos/core#narrowerTransitive", "broader")
            .preferredLabel("http://www.w3.org/2004/02/skos/core#prefLabel")
            .alternateLabel("http://www.w3.org/2004/02/skos/core#altLabel")
            .alternateLabel("http://www.w3.org/2004/02/skos/core#hiddenLabel")
            .build();

    /** OWL/RDFS: the subclass hierarchy and its label. */
    public static final Vocabulary OWL = Vocabulary.builder()
            .forward("http://www.w3.org/2000/01/rdf-schema#subClassOf", "subclass_of")
            .preferredLabel("http://www.w3.org/2000/01/rdf-schema#label")
            .alternateLabel("http://www.w3.org/2004/02/skos/core#altLabel")
            .build();

    /** {@link #SKOS} and {@link #OWL} combined through {@link #and}. */
    public static final Vocabulary DEFAULT = SKOS.and(OWL);

    /**
     * This vocabulary extended with that of {@code other}. Everything recognized
     * by either is recognized by the result.
     *
     * @throws IllegalArgumentException if a predicate maps to different fields in
     *         the two vocabularies
     */
    public Vocabulary and(Vocabulary other) {
        // Fresh copies, so a merge that throws leaves both vocabularies as they were.
        // LinkedHashMap keeps this vocabulary's entries ahead of other's.
        Map<String, String> mergedForward = new LinkedHashMap<>(forward);
        Map<String, String> mergedInverse = new LinkedHashMap<>(inverse);
        merge(mergedForward, other.forward);
        merge(mergedInverse, other.inverse);

        // Set union: altLabel, alternate in both SKOS and OWL, is kept once in DEFAULT.
        Set<String> mergedPreferred = new HashSet<>(preferredLabels);
        mergedPreferred.addAll(other.preferredLabels);
        Set<String> mergedAlternate = new HashSet<>(alternateLabels);
        mergedAlternate.addAll(other.alternateLabels);

        return new Vocabulary(mergedForward, mergedInverse, mergedPreferred, mergedAlternate);
    }

    private static void merge(Map<String, String> into, Map<String, String> from) {
        for (Map.Entry<String, String> entry : from.entrySet()) {
            // putIfAbsent returns the field already there, or null for a new predicate. A
            // predicate mapped to the same field in both, as when a vocabulary is combined with
            // itself, is accepted.
            String existing = into.putIfAbsent(entry.getKey(), entry.getValue());
            if (existing != null && !existing.equals(entry.getValue())) {
                throw new IllegalArgumentException(
                        "predicate [" + entry.getKey() + "] would be both [" + existing
                                + "] and [" + entry.getValue() + "]");
            }
        }
    }

    /** The relation field {@code predicate} names, forward or inverse, or null if it names none. */
    public String relation(String predicate) {
        String field = forward.get(predicate);
        // Forward is looked up first; within one builder, build keeps a predicate from being in
        // both maps.
        return field != null ? field : inverse.get(predicate);
    }

    /** Whether {@code predicate} names its relation from the object's side. */
    public boolean isInverse(String predicate) {
        return inverse.containsKey(predicate);
    }

    /** Whether {@code predicate} is a preferred label. */
    public boolean isPreferredLabel(String predicate) {
        return preferredLabels.contains(predicate);
    }

    /** Whether {@code predicate} supplies an alternate name. */
    public boolean isAlternateLabel(String predicate) {
        return alternateLabels.contains(predicate);
    }

    /** A builder for combinations beyond the built-in vocabularies. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a {@link Vocabulary}. */
    public static final class Builder {

        private final Map<String, String> forward = new LinkedHashMap<>();
        private final Map<String, String> inverse = new LinkedHashMap<>();
        private final Set<String> preferredLabels = new HashSet<>();
        private final Set<String> alternateLabels = new HashSet<>();

        private Builder() {}

        public Builder forward(String predicate, String field) {
            // A repeated predicate replaces its earlier field without error; only build checks
            // anything.
            forward.put(predicate, field);
            return this;
        }

        public Builder inverse(String predicate, String field) {
            inverse.put(predicate, field);
            return this;
        }

        public Builder preferredLabel(String predicate) {
            preferredLabels.add(predicate);
            return this;
        }

        public Builder alternateLabel(String predicate) {
            alternateLabels.add(predicate);
            return this;
        }

        /** @throws IllegalArgumentException if a predicate is declared both forward and inverse */
        public Vocabulary build() {
            // The loop fails on the first inverse predicate also declared forward.
            for (String predicate : inverse.keySet()) {
                if (forward.containsKey(predicate)) {
                    throw new IllegalArgumentException(
                            "predicate [" + predicate + "] cannot be both forward and inverse");
                }
            }
            return new Vocabulary(forward, inverse, preferredLabels, alternateLabels);
        }
    }
}

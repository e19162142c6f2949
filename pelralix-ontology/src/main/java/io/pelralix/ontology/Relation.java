package io.pelralix.ontology;

import java.util.Map;

/**
 * One edge of the ontology: the statement {@code source --predicate--> target}.
 *
 * <p>The predicate is a plain relation name, not an RDF IRI.
 *
 * <p>{@code attributes} carries what the file said about the edge that is not
 * the edge itself -- scores, a measurement's value and unit.
 *
 * @param source     id of the concept the edge starts from
 * @param predicate  relation name, e.g. {@code "treats"}, {@code "targets"}
 * @param target     id of the concept the edge points to
 * @param attributes what the source said about the edge; empty when it said nothing
 */
public record Relation(long source, String predicate, long target, Map<String, Object> attributes) {
    public Relation(long source, String predicate, long target) {
        // An edge with nothing said about it gets an empty attribute map.
        this(source, predicate, target, Map.of());
    }

    public Relation {
        // Map.copyOf rejects null keys and values, and its iteration order is unspecified, so
        // column order from a file is not kept.
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
    }
}

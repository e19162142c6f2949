package io.pelralix.ontology;

/** Receives what an {@link OntologyReader} finds. */
public interface OntologySink {

    /** A concept was named. */
    void concept(Concept concept);

    /** An edge was asserted. */
    void relation(Relation relation);
}

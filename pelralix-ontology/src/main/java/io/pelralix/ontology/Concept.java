package io.pelralix.ontology;

import java.util.List;

/**
 * A named idea: a species, a chemical compound, a disease, a gene.
 *
 * @param id              the concept's identity
 * @param iri             the identifier the concept was read under, e.g. {@code wd:Q148}
 * @param preferredLabel  the name shown to people
 * @param alternateLabels other names that mean the same concept (synonyms,
 *                        acronyms, translations); never {@code null}
 */
public record Concept(long id, String iri, String preferredLabel, List<String> alternateLabels) {
    public Concept {
        // A null list becomes empty and any other is copied into an unmodifiable list, so later
        // changes to the caller's list never reach the concept.
        alternateLabels = alternateLabels == null ? List.of() : List.copyOf(alternateLabels);
    }
}

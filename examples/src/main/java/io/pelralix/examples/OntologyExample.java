/*
 * Streams the RDF file through the standard reader, and an anonymous OntologySink collects each
 * concept and relation into two lists. It prints the concepts, then the relations with their
 * numeric endpoints mapped back to IRIs, and then builds a Gazetteer from the concepts and prints
 * each mention found in the sentence. The lists are complete before the first lookup, because
 * reading finishes when the try block closes.
 */
package io.pelralix.examples;

import io.pelralix.ontology.Concept;
import io.pelralix.ontology.ConceptMention;
import io.pelralix.ontology.Gazetteer;
import io.pelralix.ontology.OntologySink;
import io.pelralix.ontology.RdfOntologyReader;
import io.pelralix.ontology.Relation;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Turtle or N-Triples file and finds its concepts in a sentence.
 *
 * <p>Arguments: {@code <ontology file> <sentence>}.
 */
public final class OntologyExample {

    public static void main(String[] args) throws Exception {
        List<Concept> concepts = new ArrayList<>();
        List<Relation> relations = new ArrayList<>();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            // The lists are filled only through these callbacks while read runs.
            RdfOntologyReader.standard().read(in, new OntologySink() {
                @Override
                public void concept(Concept concept) {
                    concepts.add(concept);
                }

                @Override
                public void relation(Relation relation) {
                    relations.add(relation);
                }
            });
        }
        System.out.println("concepts:");
        for (Concept c : concepts) {
            System.out.println("  " + c.iri() + " \"" + c.preferredLabel() + "\" also " + c.alternateLabels());
        }
        System.out.println("relations:");
        for (Relation r : relations) {
            System.out.println("  " + iri(concepts, r.source()) + " " + r.predicate() + " " + iri(concepts, r.target()));
        }
        System.out.println("mentions:");
        for (ConceptMention m : Gazetteer.of(concepts).find(args[1])) {
            // The offsets are printed as [start,end); the concept id is turned into its IRI.
            System.out.println("  [" + m.start() + "," + m.end() + ") \"" + m.text() + "\" -> " + iri(concepts, m.conceptId()));
        }
    }

    /**
     * Does a linear search for the first concept with this id. An unknown id is printed as the
     * number itself, and every call scans the whole list.
     */
    private static String iri(List<Concept> concepts, long id) {
        return concepts.stream().filter(c -> c.id() == id).map(Concept::iri).findFirst().orElse(String.valueOf(id));
    }
}

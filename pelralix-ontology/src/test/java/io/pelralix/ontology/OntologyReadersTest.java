/*
 * Tests the ontology readers and the gazetteer. Readers push what they parse into an OntologySink,
 * and Collected records the concepts and relations in arrival order for comparison. The RDF cases
 * cover Turtle and N-Triples. The edge-list cases cover headers, separators and comment lines. The
 * gazetteer case builds its dictionary from the concepts the Turtle reader found.
 */
package io.pelralix.ontology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class OntologyReadersTest {

    /** Gathers what a reader finds. */
    static final class Collected implements OntologySink {
        final List<Concept> concepts = new ArrayList<>();
        final List<Relation> relations = new ArrayList<>();

        @Override
        public void concept(Concept concept) {
            concepts.add(concept);
        }

        @Override
        public void relation(Relation relation) {
            relations.add(relation);
        }

        Concept named(String iri) {
            // Throws NoSuchElementException when no concept has the IRI, which fails the test.
            return concepts.stream().filter(c -> c.iri().equals(iri)).findFirst().orElseThrow();
        }
    }

    /**
     * The last triple uses a predicate the reader does not map, and the assertions expect it to
     * add no relation.
     */
    static final String TURTLE = """
            @prefix skos: <http://www.w3.org/2004/02/skos/core#> .
            @prefix ex: <http://example.org/> .
            ex:cancer skos:prefLabel "Cancer"@en ;
                skos:altLabel "Malignant neoplasm"@en ;
                skos:narrower ex:lymphoma .
            ex:lymphoma skos:prefLabel "Lymphoma" ;
                skos:altLabel "Non-Hodgkin lymphoma", "NHL" .
            ex:lymphoma ex:unknown ex:cancer .
            """;

    @Test
    void readsTurtleConceptsLabelsAndReversedNarrower() throws IOException {
        Collected found = new Collected();
        RdfOntologyReader.standard().read(new StringReader(TURTLE), found);
        assertEquals(2, found.concepts.size());
        Concept cancer = found.named("http://example.org/cancer");
        Concept lymphoma = found.named("http://example.org/lymphoma");
        // The language tag is dropped from the label.
        assertEquals("Cancer", cancer.preferredLabel());
        assertEquals(List.of("Malignant neoplasm"), cancer.alternateLabels());
        assertEquals(List.of("Non-Hodgkin lymphoma", "NHL"), lymphoma.alternateLabels());
        // The narrower link from cancer is recorded reversed, with lymphoma as broader than
        // cancer, and it is the only relation.
        assertEquals(List.of(new Relation(lymphoma.id(), "broader", cancer.id())), found.relations);
    }

    @Test
    void readsNTriplesAndRejectsBlankNodes() throws IOException {
        Collected found = new Collected();
        RdfOntologyReader.standard().read(new StringReader(
                "<http://x/a> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <http://x/b> .\n"
                        + "<http://x/a> <http://www.w3.org/2000/01/rdf-schema#label> \"A\" .\n"), found);
        Concept a = found.named("http://x/a");
        assertEquals("A", a.preferredLabel());
        // b appears only as an object, yet it still becomes a concept, one with no preferred
        // label.
        assertNull(found.named("http://x/b").preferredLabel());
        assertEquals("subclass_of", found.relations.get(0).predicate());
        Collected based = new Collected();
        // A prefix named "based" must expand like any other prefix.
        RdfOntologyReader.standard().read(new StringReader("@prefix based: <http://x/> .\n"
                + "based:c <http://www.w3.org/2000/01/rdf-schema#label> \"C\" .\n"), based);
        assertEquals("C", based.named("http://x/c").preferredLabel());
        // A blank-node subject has no IRI to turn into a concept, and the reader rejects it.
        assertThrows(Exception.class, () -> RdfOntologyReader.standard().read(
                new StringReader("_:b1 <http://www.w3.org/2000/01/rdf-schema#label> \"x\" .\n"), new Collected()));
    }

    @Test
    void readsEdgeListsWithHeaderAttributesAndAnySeparator() throws IOException {
        Collected found = new Collected();
        new EdgeListReader("related", new ConceptIds()).read(
                new StringReader("source,target,weight,kind\n1,2,0.5,strong\n2,3,7\n"), found);
        assertEquals(new Relation(1, "related", 2, Map.of("weight", 0.5, "kind", "strong")), found.relations.get(0));
        assertEquals(Map.of("weight", 7L), found.relations.get(1).attributes());
        assertEquals(3, found.concepts.size());

        Collected spaced = new Collected();
        ConceptIds ids = new ConceptIds();
        // A run of spaces counts as one separator. Names that are not numbers get ids from this
        // ConceptIds instance, so the test asks the same instance for them. Without a header, the
        // third column is named by its index, field_2.
        new EdgeListReader("is_a", ids).read(new StringReader("cat  animal x\n"), spaced);
        assertEquals(new Relation(ids.of("cat"), "is_a", ids.of("animal"), Map.of("field_2", "x")),
                spaced.relations.get(0));
        Collected tabbed = new Collected();
        new EdgeListReader("is_a", new ConceptIds()).read(new StringReader("4\t5\n"), tabbed);
        assertEquals(new Relation(4, "is_a", 5), tabbed.relations.get(0));

        // A numeric first row followed by a row of names is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new EdgeListReader("r", new ConceptIds())
                .read(new StringReader("1,2\na,b\n"), new Collected()));
        Collected commented = new Collected();
        // A line starting with # is skipped, and the header after it is still recognised.
        new EdgeListReader("r", new ConceptIds()).read(new StringReader("# edges\nsource,target\n1,2\n"), commented);
        assertEquals(List.of(new Relation(1, "r", 2)), commented.relations);
    }

    @Test
    void gazetteerFindsWholeTokensLongestMatchCaseFolded() throws IOException {
        Collected found = new Collected();
        RdfOntologyReader.standard().read(new StringReader(TURTLE), found);
        Gazetteer gazetteer = Gazetteer.of(found.concepts);
        long lymphoma = found.named("http://example.org/lymphoma").id();
        long cancer = found.named("http://example.org/cancer").id();
        List<ConceptMention> mentions = gazetteer.find(
                "A NON-HODGKIN LYMPHOMA is a cancer; lymphomatous tissue is not nhl-like.");
        assertEquals(List.of(
                new ConceptMention(lymphoma, 2, 22, "NON-HODGKIN LYMPHOMA"),
                new ConceptMention(cancer, 28, 34, "cancer"),
                new ConceptMention(lymphoma, 63, 66, "nhl")), mentions);
        // Each concept is listed once, in order of first mention, even though NHL appears twice.
        assertEquals(List.of(lymphoma, cancer), gazetteer.conceptsIn("nhl, cancer and NHL"));
        // Lower-casing U+0130 in Java yields two chars, yet the offsets must still point into the
        // original text, so "cancer" stays at 2 to 8.
        assertEquals(List.of(new ConceptMention(cancer, 2, 8, "cancer")), gazetteer.find("\u0130 cancer"));
        // Once built by Gazetteer.of, the dictionary accepts no more entries.
        assertThrows(IllegalStateException.class, () -> gazetteer.add("late", 1));
    }
}

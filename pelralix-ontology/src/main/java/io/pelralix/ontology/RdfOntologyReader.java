package io.pelralix.ontology;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads N-Triples and the flat triples of Turtle.
 *
 * <h2>What is a node and what is a label</h2>
 *
 * <p>A triple whose object is a literal can name its subject: the first
 * preferred label seen becomes the concept's preferred label, and every
 * alternate label is kept. A triple whose object is an entity becomes an edge
 * when the {@link Vocabulary} knows its predicate, reversed when the predicate
 * is an inverse one. Anything else is ignored.
 *
 * <p>Concepts are emitted once the whole file has been read, so that labels
 * stated anywhere in it are gathered first.
 *
 * <h2>Scope</h2>
 *
 * <p>{@link TripleReader} recognises a flat N-Triples/Turtle dialect and
 * rejects blank nodes, collections and anonymous nodes loudly.
 */
public final class RdfOntologyReader implements OntologyReader {

    private final Vocabulary vocabulary;
    private final ConceptIds ids;

    public RdfOntologyReader(Vocabulary vocabulary, ConceptIds ids) {
        this.vocabulary = vocabulary;
        this.ids = ids;
    }

    public static RdfOntologyReader standard() {
        return new RdfOntologyReader(Vocabulary.DEFAULT, new ConceptIds());
    }

    @Override
    public void read(Reader source, OntologySink sink) throws IOException {
        // Per concept: the first preferred label, every alternate label, and
        // whether it was mentioned at all.
        Map<String, String> preferred = new LinkedHashMap<>();
        Map<String, Set<String>> alternates = new LinkedHashMap<>();
        Set<String> mentioned = new LinkedHashSet<>();

        TripleReader.read(source, triple -> {
            String predicate = triple.predicate();

            if (triple.objectIsLiteral()) {
                if (vocabulary.isPreferredLabel(predicate)) {
                    mentioned.add(triple.subject());
                    // The first preferred label in file order wins. Later ones are dropped, not
                    // kept as alternates.
                    preferred.putIfAbsent(triple.subject(), triple.object());
                } else if (vocabulary.isAlternateLabel(predicate)) {
                    mentioned.add(triple.subject());
                    alternates.computeIfAbsent(triple.subject(), key -> new LinkedHashSet<>())
                            .add(triple.object());
                }
                // A literal under any other predicate is ignored and does not make its subject a
                // concept.
                return;
            }

            String field = vocabulary.relation(predicate);
            // An entity-valued triple whose predicate is not in the vocabulary is ignored
            // entirely.
            if (field == null) return;

            mentioned.add(triple.subject());
            mentioned.add(triple.object());

            // A hash collision throws here, mid-file, after earlier relations have already reached
            // the sink.
            long subject = ids.of(triple.subject());
            long object = ids.of(triple.object());
            // An inverse predicate is stored the other way round, so the edge always runs in the
            // direction its field names.
            if (vocabulary.isInverse(predicate)) {
                sink.relation(new Relation(object, field, subject));
            } else {
                sink.relation(new Relation(subject, field, object));
            }
        });

        // Concepts go out after every relation, in order of first mention. A subject with only
        // labels still becomes a concept.
        for (String iri : mentioned) {
            List<String> other = new ArrayList<>(alternates.getOrDefault(iri, Set.of()));
            sink.concept(new Concept(ids.of(iri), iri, preferred.get(iri), other));
        }
    }

    /** How many concepts have been seen so far. */
    public int conceptCount() {
        // The ConceptIds is shared, so this counts every identifier it has seen, across earlier
        // reads and any other reader holding it.
        return ids.size();
    }
}

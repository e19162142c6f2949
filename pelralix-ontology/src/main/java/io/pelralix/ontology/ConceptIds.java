package io.pelralix.ontology;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stable identities for imported concepts.
 *
 * <p><b>The id is a hash of the identifier, not a counter.</b> A counter hands
 * out identities in the order they were first seen, so importing one more file
 * would reshuffle every id after it. Here identity is a pure function of the
 * identifier: imported in any order, over any number of runs, the same node is
 * always the same id. The cost is that a colliding pair cannot both be
 * imported, because one would have to take the other's id; such a collision is
 * reported as an error.
 */
public final class ConceptIds {

    /**
     * Each issued id mapped to the identifier that first produced it. It grows with every distinct
     * identifier and is never cleared.
     */
    private final Map<Long, String> assigned = new HashMap<>();

    /** The id for {@code iri}, the same every time it is asked. */
    public long of(String iri) {
        if (iri == null || iri.isBlank()) {
            throw new IllegalArgumentException("a concept needs an identifier");
        }
        long id = hash(iri);
        // The first identifier to produce an id keeps it. Asking again with the same identifier
        // finds itself here and passes.
        String existing = assigned.putIfAbsent(id, iri);
        if (existing != null && !existing.equals(iri)) {
            throw new IllegalArgumentException("two concepts hash to the same identity ["
                    + id + "]: [" + existing + "] and [" + iri + "]. This is rare enough"
                    + " to be worth reporting, and importing either would merge them.");
        }
        return id;
    }

    /** How many distinct identifiers have been seen. */
    public int size() {
        return assigned.size();
    }

    /**
     * FNV-1a followed by a stateless avalanche (the splitmix64 finaliser).
     *
     * <p>FNV alone leaves its low bits badly correlated; the finaliser spreads
     * every input bit over the whole id.
     */
    public static long hash(String iri) {
        long h = 0xcbf29ce484222325L;
        for (byte b : iri.getBytes(StandardCharsets.UTF_8)) {
            // The mask keeps the byte unsigned. A sign-extended byte would flip every high bit of
            // h for any non-ASCII character.
            h ^= b & 0xffL;
            h *= 0x100000001b3L;
        }
        h ^= h >>> 30;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 27;
        h *= 0x94d049bb133111ebL;
        h ^= h >>> 31;
        // Zero is never handed out as an id.
        return h == 0L ? 1L : h;
    }
}

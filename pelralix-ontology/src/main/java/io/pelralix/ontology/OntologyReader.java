package io.pelralix.ontology;

import java.io.IOException;
import java.io.Reader;

/**
 * Turns one format into calls on a sink.
 *
 * <p>Whatever the format, it leaves here as the same stream of concepts and
 * relations.
 */
public interface OntologyReader {

    /**
     * Reads {@code source} to the end, emitting to {@code sink}.
     *
     * <p>A line that cannot be read as what it claims to be is an error, and
     * this fails on it, naming it.
     */
    void read(Reader source, OntologySink sink) throws IOException;
}

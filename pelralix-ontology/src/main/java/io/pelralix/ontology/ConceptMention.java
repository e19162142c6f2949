package io.pelralix.ontology;

/**
 * One place in a piece of text where a known concept was named.
 *
 * @param conceptId the concept the mention refers to
 * @param start     the offset of the first character
 * @param end       the offset just past the last character
 * @param text      the mentioned words, as they appear
 */
public record ConceptMention(long conceptId, int start, int end, String text) {

    /** How many characters the mention covers. */
    public int length() {
        // The span is half-open: start 4 and end 9 cover five characters.
        return end - start;
    }
}

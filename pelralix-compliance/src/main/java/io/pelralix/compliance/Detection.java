package io.pelralix.compliance;

/**
 * The slice of text a {@link Detector} claims as a sensitive value. {@code start} and {@code
 * end} are character offsets in the original string ({@code end} is exclusive); {@code value} is
 * the matched substring.
 */
public record Detection(SensitiveType type, int start, int end, String value) {
    /** Length of the matched substring. */
    public int length() {
        // A match spanning [4, 10) has length 6.
        return end - start;
    }
}

package io.pelralix.compliance;

import java.util.List;

/**
 * A scanner for one type of sensitive value.
 *
 * <p>A detector scans text and reports every match as a {@link Detection}. The only contract
 * is "give me a string, return the slices you consider sensitive".
 */
public interface Detector {
    /** The {@link SensitiveType} this detector classifies its matches as. */
    SensitiveType type();

    /**
     * Scan {@code text} and return every match.
     *
     * <p><strong>Concurrency.</strong> Implementations should be safe to call from multiple
     * threads at once. Compiled {@link java.util.regex.Pattern} is thread-safe, but {@link
     * java.util.regex.Matcher} is not — construct a fresh {@code Matcher} on every {@code
     * detect} call rather than caching one across invocations.
     */
    List<Detection> detect(String text);
}

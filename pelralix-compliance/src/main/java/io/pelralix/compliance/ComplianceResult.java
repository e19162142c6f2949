package io.pelralix.compliance;

import java.util.List;
import java.util.Map;

/**
 * The outcome of a compliance engine call.
 *
 * <p>{@link #text()} is the redacted string. {@link #detections()} lists every matched sensitive
 * value with its original {@code [start, end)} span; {@link #counts()} aggregates matches per
 * {@link SensitiveType}.
 */
public record ComplianceResult(
        String text, List<Detection> detections, Map<SensitiveType, Integer> counts) {
    /** {@code true} when at least one sensitive value was matched. */
    public boolean hasDetections() {
        // Reads the detection list, not counts. total() is the list size, so two matches of the
        // same value count as two.
        return !detections.isEmpty();
    }

    /** Total number of sensitive values found across all entity types. */
    public int total() {
        return detections.size();
    }
}

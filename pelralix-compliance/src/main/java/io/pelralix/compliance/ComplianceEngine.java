package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The redaction engine: detect with every detector, resolve overlaps, then
 * rewrite the input in a single right-to-left pass.
 *
 * <p><b>Overlap resolution:</b> spans are ordered by position, then longer
 * match first, then by detector priority. A span that starts before the
 * previous accepted span ends is dropped.
 *
 * <p><b>Single-pass rewrite with fixed token indices.</b> Every detector runs
 * over the <em>original</em> text, so all match offsets refer to that text.
 * Spans are replaced right-to-left so earlier offsets stay valid, and tokenize
 * indices are pre-assigned per unique value in document order.
 */
public final class ComplianceEngine {

    /**
     * Redacts {@code text} according to {@code policy}. Null/empty input is returned
     * unchanged with no detections; a policy with no detectors is the null-object
     * fast path (zero work).
     */
    public ComplianceResult scan(String text, CompliancePolicy policy) {
        // Null text comes back as null. An empty detector list skips all scanning and copying.
        if (text == null || text.isEmpty() || policy.detectors().isEmpty()) {
            return new ComplianceResult(text, List.of(), Map.of());
        }

        // 1. Run every detector, carrying its priority for tie-breaking.
        List<Ranked> ranked = new ArrayList<>();
        List<Detector> detectors = policy.detectors();
        // Priority is the detector's index in policy order. A lower index wins the final tie-break
        // in the sort.
        for (int priority = 0; priority < detectors.size(); priority++) {
            for (Detection d : detectors.get(priority).detect(text)) {
                ranked.add(new Ranked(d, priority));
            }
        }
        // With no detections, the original string is returned as is, not a rebuilt copy.
        if (ranked.isEmpty()) {
            return new ComplianceResult(text, List.of(), Map.of());
        }

        // 2. Resolve overlaps: position, then longer match first, then priority.
        ranked.sort(
                Comparator.comparingInt((Ranked r) -> r.detection.start())
                        .thenComparing(r -> r.detection.length(), Comparator.reverseOrder())
                        .thenComparingInt(r -> r.priority));

        List<Detection> accepted = new ArrayList<>();
        // Starting at -1 means the first span (start >= 0) is always accepted. A span that starts
        // exactly where the last one ended is kept. Example: [0,5) and [5,8) are both kept, but
        // [3,8) after [0,5) is dropped.
        int lastEnd = -1;
        for (Ranked r : ranked) {
            if (r.detection.start() >= lastEnd) {
                accepted.add(r.detection);
                lastEnd = r.detection.end();
            }
        }

        // 3. Pre-assign TOKENIZE indices per unique value, in document order (accepted
        // is position-ordered), so numbering is independent of the rewrite direction.
        Map<SensitiveType, Map<String, Integer>> tokenOrdinals = new HashMap<>();
        for (Detection d : accepted) {
            if (policy.modeFor(d.type()) == RedactionMode.TOKENIZE) {
                Map<String, Integer> perType = tokenOrdinals.computeIfAbsent(d.type(), k -> new HashMap<>());
                // size() + 1 is read before the new key is inserted, so values a, b, a get tokens
                // 1, 2, 1. Numbering is per type.
                perType.computeIfAbsent(d.value(), k -> perType.size() + 1);
            }
        }

        // 4. Rewrite in one right-to-left pass: replacing from the end of the text
        // backwards means every replacement shifts only text AFTER the cursor, so the
        // pre-existing match offsets of all spans still to the left stay valid.
        StringBuilder sb = new StringBuilder(text);
        // Accepted spans are sorted and never overlap, so rewriting from the last span leaves the
        // offsets of the earlier spans correct.
        for (int i = accepted.size() - 1; i >= 0; i--) {
            Detection d = accepted.get(i);
            RedactionMode mode = policy.modeFor(d.type());
            String replacement = replacement(d, mode, policy.hashSalt(), tokenOrdinals);
            if (replacement != null) { // null leaves the text untouched (e.g. TAG)
                sb.replace(d.start(), d.end(), replacement);
            }
        }

        // 5. Per-type counts over the accepted spans.
        Map<SensitiveType, Integer> counts = new LinkedHashMap<>();
        // TAG spans are counted even though they leave the text unchanged. Types appear in order
        // of first occurrence.
        for (Detection d : accepted) {
            counts.merge(d.type(), 1, Integer::sum);
        }
        return new ComplianceResult(sb.toString(), List.copyOf(accepted), Collections.unmodifiableMap(counts));
    }

    /** The replacement token for a span, or null when the span must not rewrite text. */
    private static String replacement(
            Detection d, RedactionMode mode, String salt, Map<SensitiveType, Map<String, Integer>> ordinals) {
        return switch (mode) {
            case MASK -> Redactor.mask(d.type());
            case PARTIAL -> Redactor.partial(d.type(), d.value());
            case HASH -> Redactor.hash(d.type(), d.value(), salt);
            case REMOVE -> "";
            // The lookup always hits: step 3 numbered every span whose mode is TOKENIZE, using the
            // same policy.
            case TOKENIZE -> Redactor.token(d.type(), ordinals.get(d.type()).get(d.value()));
            default -> null;
        };
    }

    /** A detection paired with the priority of the detector that produced it. */
    private record Ranked(Detection detection, int priority) {}
}

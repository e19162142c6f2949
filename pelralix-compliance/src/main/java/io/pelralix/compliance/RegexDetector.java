package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pattern-based {@link Detector}: for each regex match, it extracts the {@code group}-th capture, optionally runs it
 * through a {@code validator} (Luhn, ABA, IBAN mod-97, …), and reports a {@link Detection} over the value's exact span.
 *
 * <p>{@link #guarded(SensitiveType, Pattern, int, Predicate, int) guarded} instances scan through
 * {@link BoundedCharSequence}, so the scan bound is enforced at the {@link Matcher#find()} level, and find-iteration
 * stops once {@code maxMatches} findings accumulate. The public constructors are the UNGUARDED forms (no scan bound,
 * no match cap).
 */
public final class RegexDetector implements Detector {

    private final SensitiveType type;
    private final Pattern pattern;
    private final int group;
    private final Predicate<String> validator;
    /**
     * When true (the {@link #guarded} factory), {@link #detect} scans through {@link BoundedCharSequence} and stops
     * after {@link #maxMatches} accepted findings. The public constructors bypass both caps.
     */
    private final boolean guarded;
    /** Per-detector accepted-finding cap; {@code 0} = unbounded (non-{@code guarded} instances). */
    private final int maxMatches;

    private RegexDetector(SensitiveType type, Pattern pattern, int group, Predicate<String> validator,
                          boolean guarded, int maxMatches) {
        this.type = type;
        this.pattern = pattern;
        this.group = group;
        this.validator = validator;
        this.guarded = guarded;
        this.maxMatches = maxMatches;
    }

    /**
     * @param group     capture group holding the sensitive value (0 = whole match)
     * @param validator optional post-match check; {@code null} for patterns whose format alone is conclusive
     */
    public RegexDetector(SensitiveType type, Pattern pattern, int group, Predicate<String> validator) {
        this(type, pattern, group, validator, false, 0);
    }

    /** Convenience: build the broad type for a compiled {@link EntityType}. */
    public RegexDetector(EntityType type, Pattern pattern, int group, Predicate<String> validator) {
        this(SensitiveType.of(type), pattern, group, validator, false, 0);
    }

    /** Convenience for the common case: whole match, no validator. */
    public RegexDetector(EntityType type, Pattern pattern) {
        this(SensitiveType.of(type), pattern, 0, null, false, 0);
    }

    /**
     * Bounded factory: {@link BoundedCharSequence} caps the scanned text and find-iteration stops at
     * {@code maxMatches} accepted findings.
     */
    public static RegexDetector guarded(SensitiveType type, Pattern pattern, int group,
                                        Predicate<String> validator, int maxMatches) {
        // Zero means "no cap" for unguarded instances, so a guarded detector must have a positive
        // cap.
        if (maxMatches <= 0) {
            throw new ComplianceException("guarded detector maxMatches must be positive, was " + maxMatches);
        }
        return new RegexDetector(type, pattern, group, validator, true, maxMatches);
    }

    @Override
    public SensitiveType type() {
        return type;
    }

    @Override
    public List<Detection> detect(String text) {
        // Null and empty input return an immutable empty list; any other input returns a new
        // mutable list.
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        List<Detection> out = new ArrayList<>();
        CharSequence scanned = guarded ? BoundedCharSequence.guard(text) : text;
        Matcher m = pattern.matcher(scanned);
        while (m.find()) {
            int start = m.start(group);
            int end = m.end(group);
            // start is -1 when the chosen group took no part in the match. Empty spans are skipped
            // too, so no zero-width finding is reported.
            if (start < 0 || end <= start) {
                continue;
            }
            // The value is cut from the original text, and the Detection offsets index that same
            // text.
            String value = text.substring(start, end);
            // Validator rejections do not count toward maxMatches; only accepted findings do.
            if (validator != null && !validator.test(value)) {
                continue;
            }
            out.add(new Detection(type, start, end, value));
            // Unguarded instances have no cap and scan to the end of the text.
            if (guarded && out.size() >= maxMatches) {
                // Keep at most maxMatches findings.
                break;
            }
        }
        return out;
    }
}

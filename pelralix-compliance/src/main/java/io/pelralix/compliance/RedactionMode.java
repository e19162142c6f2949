package io.pelralix.compliance;

import java.util.Locale;

/**
 * How a finding is transformed in the redacted output. A {@link CompiledPolicy} chooses one per sensitive-type.
 *
 * <ul>
 *   <li>{@link #MASK} — the fixed placeholder {@code <TYPE>} (e.g. {@code <EMAIL_ADDRESS>}). Irreversible, loses the value's shape.
 *   <li>{@link #PARTIAL} — keep a recognisable tail, {@code <TYPE:****1111>}.
 *   <li>{@link #HASH} — a stable {@code <TYPE:xxxxxxxx>} so equality is preserved without exposing the value.
 *   <li>{@link #TOKENIZE} — a numbered {@code <TYPE_n>}.
 *   <li>{@link #REMOVE} — drop the span entirely.
 *   <li>{@link #TAG} — tag the span.
 * </ul>
 */
public enum RedactionMode {

    MASK,
    PARTIAL,
    HASH,
    TOKENIZE,
    REMOVE,
    TAG;

    /** Stable lowercase wire value used in policy config and the REST surface. */
    public String toWire() {
        // Wire values come from constant names, so renaming a constant breaks stored policy config
        // that uses the old string.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a wire value (case-insensitive), or throws for an unknown mode. */
    public static RedactionMode fromWire(String s) {
        // An unknown name throws IllegalArgumentException from valueOf; a null name throws
        // NullPointerException.
        return RedactionMode.valueOf(s.toUpperCase(Locale.ROOT));
    }
}

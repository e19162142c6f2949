package io.pelralix.compliance;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A config-declared, <em>regex-only</em> custom detector: a regex pattern plus a registered
 * {@link ValidatorRegistry} validator.
 *
 * <p>Config shape (each key optional unless noted):
 *
 * <pre>{@code
 * {
 *   "name":         "internal_token",   // REQUIRED; the custom sensitive-type name
 *   "pattern":      "TOK-[A-Z0-9]{12}", // REQUIRED; a regex the owner controls
 *   "category":     "pii",              // DataCategory wire string; default "pii"
 *   "mode":         "mask",             // RedactionMode wire string; default "mask"
 *   "validator":    "none",             // a ValidatorRegistry name; default "none"
 *   "flags":        ["case_insensitive"], // optional wire-flag list
 *   "group":        0,                  // optional capture group to report
 *   "max_matches":  10000               // optional per-call cap
 * }
 * }</pre>
 *
 * <p>The compiled detector is wrapped by {@link RegexDetector#guarded}, which caps matches per
 * call.
 */
public final class DetectorSpec {

    /** Default cap on reported detections per {@code detect} call. */
    public static final int DEFAULT_MAX_MATCHES = 10000;

    // Wire flag vocabulary -> java.util.regex.Pattern flags.
    private static final Map<String, Integer> FLAGS = Map.of(
            "case_insensitive", Pattern.CASE_INSENSITIVE,
            "unicode_case", Pattern.UNICODE_CASE,
            "multiline", Pattern.MULTILINE,
            "dotall", Pattern.DOTALL,
            "comments", Pattern.COMMENTS,
            "unicode_character_class", Pattern.UNICODE_CHARACTER_CLASS);

    private final SensitiveType type;
    private final Pattern pattern;
    private final int group;
    private final Predicate<String> validator;
    private final RedactionMode mode;
    private final int maxMatches;

    private DetectorSpec(
            SensitiveType type,
            Pattern pattern,
            int group,
            Predicate<String> validator,
            RedactionMode mode,
            int maxMatches) {
        this.type = type;
        this.pattern = pattern;
        this.group = group;
        this.validator = validator;
        this.mode = mode;
        this.maxMatches = maxMatches;
    }

    /** Parse and validate a single regex-only detector spec. Throws {@link ComplianceException}. */
    public static DetectorSpec fromMap(Map<String, Object> spec) {
        // The name is read first so every later error message can cite it; a missing or empty name
        // fails before anything else is checked.
        String name = requireString(spec, "name");
        // An absent category defaults to "pii". An empty string counts as present and fails
        // decoding.
        DataCategory category = parseCategory(optionalString(spec, "category", DataCategory.PII.toWire()));
        SensitiveType sensitiveType = SensitiveType.custom(name, category);
        RedactionMode mode = parseMode(optionalString(spec, "mode", RedactionMode.MASK.toWire()), name);
        Predicate<String> validator = ValidatorRegistry.get(optionalString(spec, "validator", "none"));
        // Flags are parsed before the pattern because they are fixed when it is compiled.
        int flags = parseFlags(spec.get("flags"), name);
        Pattern pattern = compile(requireString(spec, "pattern"), flags, name);
        // groupCount is read from a Matcher; the empty input is never searched. The pattern
        // "(a)(b)" gives 2, so group may be 0, 1 or 2.
        int groupCount = pattern.matcher("").groupCount();
        int group = parseInt(spec.get("group"), 0, name, "group");
        if (group < 0 || group > groupCount) {
            throw new ComplianceException(
                    "custom detector '" + name + "' group " + group
                            + " is out of range for its pattern (0.." + groupCount + ")");
        }
        int maxMatches = parseInt(spec.get("max_matches"), DEFAULT_MAX_MATCHES, name, "max_matches");
        // Zero or negative caps are rejected. The cap bounds the detections reported per detect
        // call.
        if (maxMatches <= 0) {
            throw new ComplianceException(
                    "custom detector '" + name + "' max_matches must be positive, was " + maxMatches);
        }
        return new DetectorSpec(sensitiveType, pattern, group, validator, mode, maxMatches);
    }

    /** The custom {@link SensitiveType} this detector classifies its matches as. */
    public SensitiveType type() {
        return type;
    }

    /** The redaction mode for this detector's matches. */
    public RedactionMode mode() {
        return mode;
    }

    /** Build the guarded regex {@link Detector}. */
    public Detector compile() {
        // Builds a new detector on each call, all sharing the one compiled Pattern.
        return RegexDetector.guarded(type, pattern, group, validator, maxMatches);
    }

    private static Pattern compile(String regex, int flags, String name) {
        try {
            return Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            throw new ComplianceException(
                    "custom detector '" + name + "' has an invalid pattern: " + e.getMessage(), e);
        }
    }

    private static int parseFlags(Object raw, String name) {
        if (raw == null) {
            return 0;
        }
        // A missing flags value means no flags, and an empty list also adds none.
        if (!(raw instanceof List<?> list)) {
            throw new ComplianceException("custom detector '" + name + "' flags must be a list of strings");
        }
        int flags = 0;
        for (Object o : list) {
            if (!(o instanceof String s)) {
                throw new ComplianceException("custom detector '" + name + "' flags must be a list of strings");
            }
            // Names are matched case-insensitively against the lower-case keys. Repeating a flag
            // is harmless because the bits are OR-ed.
            Integer bit = FLAGS.get(s.toLowerCase(Locale.ROOT));
            if (bit == null) {
                throw new ComplianceException(
                        "custom detector '" + name + "' has unknown flag '" + s
                                + "'; known flags are " + FLAGS.keySet());
            }
            flags |= bit;
        }
        return flags;
    }

    private static DataCategory parseCategory(String s) {
        try {
            return DataCategory.fromWire(s);
        } catch (IllegalArgumentException e) {
            throw new ComplianceException("unknown data category '" + s + "'");
        }
    }

    private static RedactionMode parseMode(String s, String name) {
        try {
            return RedactionMode.fromWire(s);
        } catch (IllegalArgumentException e) {
            throw new ComplianceException(
                    "custom detector '" + name + "' has unknown redaction mode '" + s + "'");
        }
    }

    private static String requireString(Map<String, Object> spec, String key) {
        Object v = spec.get(key);
        if (v == null) {
            throw new ComplianceException("custom detector requires '" + key + "'");
        }
        // A present value that is empty or not a string is rejected. The message names the key
        // rather than the detector.
        if (v instanceof String s && !s.isEmpty()) {
            return s;
        }
        throw new ComplianceException("custom detector '" + key + "' must be a non-empty string");
    }

    private static String optionalString(Map<String, Object> spec, String key, String dflt) {
        Object v = spec.get(key);
        if (v == null) {
            return dflt;
        }
        // An empty string is returned as given, not replaced by the default.
        if (v instanceof String s) {
            return s;
        }
        throw new ComplianceException("custom detector '" + key + "' must be a string");
    }

    private static int parseInt(Object v, int dflt, String name, String key) {
        if (v == null) {
            return dflt;
        }
        // Any Number is accepted and narrowed with intValue, so 2.7 becomes 2.
        if (v instanceof Number n) {
            return n.intValue();
        }
        throw new ComplianceException("custom detector '" + name + "' " + key + " must be a number");
    }
}

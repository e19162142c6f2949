package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Translates a Microsoft Presidio custom-recognizer document into Pelralix tenant pattern/redaction {@code rules}.
 *
 * <p>Accepts the JSON shape Presidio uses ({@code recognizers: [{name, supported_entity, patterns:
 * [{name, regex, score}], deny_list: [token...], global_regex_flags}]}, or the bare recognizer list) and emits rules in
 * the config compiler's shape ({@code [{name, pattern, category, validator, mode, flags}]}). For each recognizer:
 * <ul>
 *   <li>the {@code supported_entity} maps onto a compiled Pelralix entity;</li>
 *   <li>all pattern {@code regex} values and the {@code deny_list} tokens are alternated into ONE named rule per
 *       entity ({@code (?:re1)|(?:re2)|\b(?:tok|tok)\b}) — Presidio's score/context machinery has no counterpart
 *       here; the entity's {@code validator} is the precision gate;</li>
 *   <li>the {@code global_regex_flags} of all recognizers for one entity are OR-ed together.</li>
 * </ul>
 * Recognizers with nothing compilable are skipped; {@link #importRecognizers} reports them for the caller to log,
 * {@link #toDetectorRules} is the convenience form.
 */
public final class PresidioImport {

    private PresidioImport() {
    }

    /** Flags assumed when a recognizer omits {@code global_regex_flags}. */
    static final int PRESIDIO_DEFAULT_FLAGS = 26;

    /**
     * The merged tenant {@code rules} array.
     *
     * @param defaultMode the {@link RedactionMode} each rule acts in (the importer never guesses redaction
     *                    posture; the operator chooses per the file being imported)
     */
    public static List<Map<String, Object>> toDetectorRules(Object doc, RedactionMode defaultMode) {
        return importRecognizers(doc, defaultMode).rules();
    }

    /** A merged rule set plus the labels of recognizers that were skipped (no compilable regex) — for the caller to log. */
    public record ImportResult(List<Map<String, Object>> rules, List<String> skipped) {
    }

    /**
     * Translate, returning the merged rules AND the skipped recognizer labels so the caller can log them.
     * The {@code defaultMode} is applied to every rule. Throws {@link ComplianceException} for malformed input (not an
     * object or list, a recognizer that is not an object, a compilable recognizer missing its
     * {@code supported_entity}, or non-numeric {@code global_regex_flags}).
     */
    @SuppressWarnings("unchecked")
    public static ImportResult importRecognizers(Object doc, RedactionMode defaultMode) {
        List<?> recognizers = recognizers(doc);
        Map<String, Accumulator> byWire = new LinkedHashMap<>();
        List<String> skipped = new ArrayList<>();
        // The expression is built before supported_entity is read. A recognizer with nothing
        // compilable is therefore skipped even when it lacks an entity.
        for (Object r : recognizers) {
            if (!(r instanceof Map<?, ?>)) {
                throw new ComplianceException("presidio import: each recognizer must be an object");
            }
            Map<String, Object> recognizer = (Map<String, Object>) r;
            String expression = expression(recognizer);
            if (expression == null) {
                skipped.add(recognizerLabel(recognizer)); // no regex AND no deny_list terms: skip, reported to caller
                continue;
            }
            EntityTaxonomy.Descriptor d = EntityTaxonomy.descriptorFor(requireString(recognizer, "supported_entity"));
            // Recognizers are grouped by the descriptor's wire name, so different supported_entity
            // strings that resolve to one entity merge into one rule. The LinkedHashMap keeps
            // rules in first-seen entity order.
            Accumulator acc = byWire.computeIfAbsent(d.wire(), k -> new Accumulator(d));
            acc.expressions.add(expression);
            // Flags only accumulate. With 2 from one recognizer and 8 from another, the merged
            // rule carries 10.
            acc.flags |= flags(recognizer);
        }
        List<Map<String, Object>> rules = new ArrayList<>(byWire.size());
        for (Accumulator acc : byWire.values()) {
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("name", acc.descriptor.wire());
            // A lone expression is used as is; several are each wrapped in a group by or().
            rule.put("pattern", acc.expressions.size() == 1 ? acc.expressions.get(0) : or(acc.expressions));
            rule.put("category", acc.descriptor.category().toWire());
            rule.put("validator", acc.descriptor.validator());
            rule.put("mode", defaultMode.toWire());
            // No flags key is written when the merged bitmask maps to no names.
            List<String> flagNames = DetectorFlags.namesFor(acc.flags);
            if (!flagNames.isEmpty()) {
                rule.put("flags", flagNames);
            }
            rules.add(rule);
        }
        return new ImportResult(rules, skipped);
    }

    /** The recognizer's best human-readable identity for the skip report ({@code name} → {@code supported_entity} → {@code "?"}). */
    private static String recognizerLabel(Map<String, Object> recognizer) {
        if (recognizer.get("name") instanceof String s && !s.isEmpty()) {
            return s;
        }
        if (recognizer.get("supported_entity") instanceof String e && !e.isEmpty()) {
            return e;
        }
        return "?";
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────────────────────────

    private static List<?> recognizers(Object doc) {
        // A map must carry a recognizers list. A map without one, or with a non-list value, is
        // rejected rather than read as a single recognizer.
        if (doc instanceof Map<?, ?> map) {
            Object list = map.get("recognizers");
            if (list instanceof List<?> l) {
                return l;
            }
            throw new ComplianceException("presidio import: document must contain a 'recognizers' list");
        }
        if (doc instanceof List<?> l) {
            return l;
        }
        throw new ComplianceException("presidio import: expected a recognizer document or list");
    }

    /**
     * The recognizer's combined expression: all {@code patterns[].regex} and the (escaped, word-bounded)
     * {@code deny_list} tokens, OR-alternated. {@code deny_list} terms are LITERAL strings, not regexes — so they are
     * {@linkplain Pattern#quote(String) quoted} before joining; a term that starts or ends with punctuation
     * ({@code "+91"}, {@code "C++"}) must be promoted to a {@code patterns[]} regex instead — the word-bounded
     * deny_list wrapper cannot express those faithfully. {@code null} when the recognizer has no patterns and no
     * usable deny_list terms.
     */
    private static String expression(Map<String, Object> recognizer) {
        List<String> parts = new ArrayList<>();
        Object patterns = recognizer.get("patterns");
        if (patterns instanceof List<?> patternList) {
            for (Object p : patternList) {
                // Non-map entries and non-string or empty regex values are dropped silently and do
                // not appear in the skip report.
                if (p instanceof Map<?, ?> pm && pm.get("regex") instanceof String regex && !regex.isEmpty()) {
                    parts.add(regex);
                }
            }
        }
        Object denyList = recognizer.get("deny_list");
        if (denyList instanceof List<?> denyTerms && !denyTerms.isEmpty()) {
            List<String> quoted = new ArrayList<>(denyTerms.size());
            for (Object term : denyTerms) {
                // Non-string or empty deny_list terms are dropped silently.
                if (term instanceof String s && !s.isEmpty()) {
                    // Escape each term's punctuation, then word-bound the whole alternation. NOTE the \b wrapper is
                    // applied to the ENTIRE joined alternation, so a term that ENDS in punctuation won't match when
                    // the next char is another non-word char (e.g. "C++" before a space) — terms must be word-char-led/
                    // trailed, or be promoted to a patterns[] regex.
                    quoted.add(Pattern.quote(s));
                }
            }
            if (!quoted.isEmpty()) {
                // Example: deny_list ["foo", "bar"] becomes \b(?:\Qfoo\E|\Qbar\E)\b.
                parts.add("\\b(?:" + String.join("|", quoted) + ")\\b");
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        // A single part is returned unwrapped; two or more go through or().
        return parts.size() == 1 ? parts.get(0) : or(parts);
    }

    /** Join expressions as {@code (?:e1)|(?:e2)|…} — the groups bind each alternative so a {@code |} inside one cannot leak out. */
    private static String or(List<String> expressions) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < expressions.size(); i++) {
            if (i > 0) {
                b.append('|');
            }
            // Example: ["a|b", "c"] gives (?:a|b)|(?:c).
            b.append("(?:").append(expressions.get(i)).append(')');
        }
        return b.toString();
    }

    /** The recognizer's {@code global_regex_flags} bitmask, or the Presidio default when unspecified. */
    private static int flags(Map<String, Object> recognizer) {
        Object f = recognizer.get("global_regex_flags");
        if (f == null) {
            // Because flags are OR-ed per entity, a recognizer that omits global_regex_flags adds
            // every default bit to its entity's merged rule, whatever its siblings set.
            return PRESIDIO_DEFAULT_FLAGS;
        }
        if (f instanceof Number n) {
            // Number.intValue truncates, so 2.9 reads as 2 and a long outside the int range wraps.
            return n.intValue();
        }
        throw new ComplianceException("presidio import: global_regex_flags must be a number");
    }

    private static String requireString(Map<String, Object> map, String key) {
        // A present but non-string value fails the same way as a missing one.
        if (map.get(key) instanceof String s && !s.isEmpty()) {
            return s;
        }
        throw new ComplianceException("presidio import: recognizer requires a non-empty '" + key + "'");
    }

    /** Per-entity accumulation across recognizers (two Presidio recognizers may target one entity). */
    private static final class Accumulator {
        private final EntityTaxonomy.Descriptor descriptor;
        /**
         * One expression per contributing recognizer, in input order.
         */
        private final List<String> expressions = new ArrayList<>();
        /**
         * Starts at 0, and each recognizer for the entity ORs its flags in.
         */
        private int flags;

        private Accumulator(EntityTaxonomy.Descriptor descriptor) {
            this.descriptor = descriptor;
        }
    }
}

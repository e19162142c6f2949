package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Maps the {@code validator} names that compliance-config rules may reference to their compiled {@link java.util.function.Predicate}.
 * Validators are an allowlisted, COMPILED vocabulary — never inline expressions: config selects a function by name.
 * {@code "none"} (or absent) means no post-match check.
 */
public final class ValidatorRegistry {

    private ValidatorRegistry() {
    }

    /**
     * Map.ofEntries rejects duplicate keys at class initialization and has no defined iteration
     * order, hence the sort in names(). Keys must be lowercase because lookups lowercase their
     * input.
     */
    private static final Map<String, Predicate<String>> VALIDATORS = Map.ofEntries(
            Map.entry("luhn", (Predicate<String>) Validators::luhn),
            Map.entry("aba", (Predicate<String>) Validators::aba),
            Map.entry("iban_mod97", (Predicate<String>) Validators::ibanMod97),
            Map.entry("aadhaar_verhoeff", (Predicate<String>) Validators::aadhaarVerhoeff),
            Map.entry("au_tfn", (Predicate<String>) Validators::auTfn),
            Map.entry("au_abn", (Predicate<String>) Validators::auAbn),
            Map.entry("uk_nhs", (Predicate<String>) Validators::ukNhs),
            Map.entry("dea", (Predicate<String>) Validators::dea),
            Map.entry("es_nif", (Predicate<String>) Validators::esNif));

    /** The sentinel {@code validator} name that disables the post-match check. */
    public static final String NONE = "none";

    /**
     * Looks up the compiled predicate for a validator name.
     *
     * @return the predicate, or {@code null} when there is no check ({@link #NONE} or {@code null} name)
     * @throws ComplianceException for an unknown name — fail at compile-time, not silently mis-redact
     */
    public static Predicate<String> get(String name) {
        // A null name is treated as none, so absent config means no check. Lookup is
        // case-insensitive: "LUHN" finds luhn.
        String key = name == null ? NONE : name.toLowerCase(Locale.ROOT);
        if (NONE.equals(key)) {
            return null;
        }
        Predicate<String> v = VALIDATORS.get(key);
        if (v == null) {
            throw new ComplianceException("unknown validator '" + name + "'; known validators are " + names());
        }
        return v;
    }

    /** True iff the name is {@link #NONE} or a registered validator (case-insensitive); false for {@code null}. */
    public static boolean isKnown(String name) {
        // Unlike get, this reports null as unknown.
        if (name == null) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        return NONE.equals(key) || VALIDATORS.containsKey(key);
    }

    /** The selectable validator names: {@link #NONE} first, then the rest sorted. */
    public static List<String> names() {
        // Built fresh on each call, so callers may modify the result.
        List<String> out = new ArrayList<>();
        out.add(NONE);
        VALIDATORS.keySet().stream().sorted().forEach(out::add);
        return out;
    }
}

package io.pelralix.compliance;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mapping from an analyzer entity label to the compliance taxonomy.
 *
 * <p>The {@link Descriptor#wire()} value is a {@code snake_case} type name. Unmapped entities
 * <em>fall back to a sanitized custom entity</em> ({@link #sanitize}) rather than an error.
 */
public final class EntityTaxonomy {

    private EntityTaxonomy() {}

    /**
     * The classification for one mapped analyzer entity.
     *
     * @param wire      the {@code snake_case} type name to carry as the detection type.
     * @param category  the {@link DataCategory} the entity belongs to.
     * @param validator the {@link ValidatorRegistry} name to consult, or {@code "none"}.
     */
    public record Descriptor(String wire, DataCategory category, String validator) {}

    // Keys are analyzer entity labels; values classify them.
    private static final Map<String, Descriptor> BY_ENTITY = build();

    /**
     * Keys must be upper-case because lookups trim and upper-case the label. Validator values are
     * ValidatorRegistry names. Wire names need not echo the label; for example, US_ABA_ROUTING
     * maps to "us_bank_routing".
     */
    private static Map<String, Descriptor> build() {
        Map<String, Descriptor> m = new LinkedHashMap<>();

        // Identity / contact PII.
        m.put("EMAIL_ADDRESS", new Descriptor("email_address", DataCategory.PII, "none"));
        m.put("PHONE_NUMBER", new Descriptor("phone_number", DataCategory.PII, "none"));

        // Payment + financial.
        m.put("CREDIT_CARD", new Descriptor("credit_card", DataCategory.PCI, "luhn"));
        m.put("IBAN_CODE", new Descriptor("iban_code", DataCategory.FINANCIAL, "iban_mod97"));

        // Networking.
        m.put("IP_ADDRESS", new Descriptor("ip_address", DataCategory.PII, "none"));

        // US identifiers.
        m.put("US_SSN", new Descriptor("us_ssn", DataCategory.PHI, "none"));
        m.put("US_ITIN", new Descriptor("us_itin", DataCategory.PHI, "none"));
        m.put("US_PASSPORT", new Descriptor("us_passport", DataCategory.PII, "none"));
        m.put("US_ABA_ROUTING", new Descriptor("us_bank_routing", DataCategory.FINANCIAL, "aba"));

        // Healthcare.
        m.put("MEDICAL_LICENSE", new Descriptor("medical_license", DataCategory.PHI, "dea"));

        // International.
        m.put("CRYPTO", new Descriptor("crypto", DataCategory.FINANCIAL, "none"));
        m.put("IN_PAN", new Descriptor("in_pan", DataCategory.FINANCIAL, "none"));
        m.put("AU_ABN", new Descriptor("au_abn", DataCategory.FINANCIAL, "au_abn"));
        m.put("IT_FISCAL_CODE", new Descriptor("it_fiscal_code", DataCategory.PII, "none"));
        m.put("ES_NIF", new Descriptor("es_nif", DataCategory.PII, "es_nif"));
        m.put("UK_NINO", new Descriptor("uk_nino", DataCategory.PII, "none"));
        m.put("IN_AADHAAR", new Descriptor("in_aadhaar", DataCategory.PII, "aadhaar_verhoeff"));
        m.put("SG_NRIC_FIN", new Descriptor("sg_nric_fin", DataCategory.PII, "none"));

        m.put("US_BANK_NUMBER", new Descriptor("us_bank_number", DataCategory.FINANCIAL, "none"));
        m.put("US_DRIVER_LICENSE", new Descriptor("us_driver_license", DataCategory.PII, "none"));
        m.put("URL", new Descriptor("url", DataCategory.PII, "none"));
        m.put("DATE_TIME", new Descriptor("date_time", DataCategory.PII, "none"));

        // Regional identifiers.
        m.put("UK_NHS", new Descriptor("uk_nhs", DataCategory.PHI, "uk_nhs"));
        m.put("AU_TFN", new Descriptor("au_tfn", DataCategory.PII, "au_tfn"));
        m.put("AU_MEDICARE", new Descriptor("au_medicare", DataCategory.PHI, "none"));
        m.put("CA_SIN", new Descriptor("ca_sin", DataCategory.PII, "luhn"));
        return m;
    }

    /**
     * The {@link Descriptor} for an analyzer entity label, or a generic custom-entity fallback for
     * any unmapped label. Total and non-throwing; never returns {@code null}.
     */
    public static Descriptor descriptorFor(String entity) {
        // " email_address " finds EMAIL_ADDRESS. Null becomes the empty key, which misses the map
        // and sanitizes to "custom_entity". An unmapped "Employee ID#" falls back to
        // "employee_id_", and distinct labels can collide: "A-B" and "A B" both give "a_b".
        String key = entity == null ? "" : entity.trim().toUpperCase(Locale.ROOT);
        Descriptor known = BY_ENTITY.get(key);
        if (known != null) {
            return known;
        }
        // Unknown entity: fall back to a generic custom entity (PII category, no validator).
        return new Descriptor(sanitize(key), DataCategory.PII, "none");
    }

    /** {@code true} when {@code entity} has an explicit taxonomy entry (vs. the custom fallback). */
    public static boolean isMapped(String entity) {
        // Null is reported as unmapped here, whereas descriptorFor never returns null.
        return entity != null && BY_ENTITY.containsKey(entity.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Lower-case a label and keep only {@code [a-z0-9_]}, mapping every other character to {@code _}.
     * Leading non-letters are dropped so the result begins with a letter, the result is capped at
     * 64 characters, and an empty result collapses to {@code custom_entity}.
     */
    static String sanitize(String entity) {
        String lower = entity.toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Only ASCII letters, digits and '_' survive; "é" or any other non-ASCII character
            // becomes '_'.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
            char mapped = ok ? c : '_';
            // The label must START with a letter; drop any leading digit/underscore.
            if (b.length() == 0 && !(mapped >= 'a' && mapped <= 'z')) {
                continue;
            }
            b.append(mapped);
            // Checked after each append, so the result never exceeds 64 characters. Dropped
            // leading characters do not count toward the limit.
            if (b.length() == 64) {
                break;
            }
        }
        // Reached for an empty label or one with no ASCII letter, for example "123".
        if (b.length() == 0) {
            return "custom_entity";
        }
        return b.toString();
    }
}

package io.pelralix.compliance;

import java.util.Locale;

/**
 * Buckets regulated data falls into — the unit a {@link ComplianceProfile} governs. Each
 * {@link EntityType} belongs to one category.
 */
public enum DataCategory {
    /** Personally identifiable information. */
    PII,
    /** Protected health information. */
    PHI,
    /** Payment-card data (PCI scope). */
    PCI,
    /** Account, routing, and other financial identifiers. */
    FINANCIAL,
    /** Credentials and cryptographic material. */
    SECRET;

    /** The stable {@code snake_case} wire string for this category. */
    public String toWire() {
        // For example, FINANCIAL becomes "financial".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Decode a wire string back to a category, case-insensitively. */
    public static DataCategory fromWire(String s) {
        // "Pii" decodes to PII. An unknown name throws IllegalArgumentException, which
        // DetectorSpec.parseCategory turns into a ComplianceException.
        return DataCategory.valueOf(s.toUpperCase(Locale.ROOT));
    }
}

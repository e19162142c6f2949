package io.pelralix.compliance;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * A regulatory profile bundles a default {@link RedactionMode} and the data categories
 * (and the entities those expand to) that it governs.
 *
 * <p>The wire names ({@link #toWire()}) are stable {@code snake_case}.
 */
public enum ComplianceProfile {

    /** No profile-specific defaults; rely on explicit rules or a custom preset. */
    NONE(RedactionMode.MASK),

    /** Basic PII scrubbing. */
    PII_BASIC(RedactionMode.MASK, DataCategory.PII),

    /** GDPR Article 4 personal data. */
    GDPR(RedactionMode.MASK, DataCategory.PII),

    /** CCPA personal information. */
    CCPA(RedactionMode.MASK, DataCategory.PII),

    /** HIPAA protected health information plus personal data. */
    HIPAA(RedactionMode.MASK, DataCategory.PHI, DataCategory.PII),

    /** PCI-DSS cardholder and financial data — partially masked. */
    PCI_DSS(RedactionMode.PARTIAL, DataCategory.PCI, DataCategory.FINANCIAL),

    /** SOC 2 confidentiality — personal data plus machine secrets. */
    SOC2(RedactionMode.MASK, DataCategory.PII, DataCategory.SECRET),

    /** FedRAMP moderate baseline — personal, health, and secret data. */
    FEDRAMP(RedactionMode.MASK, DataCategory.PII, DataCategory.PHI, DataCategory.SECRET),

    /** ISO/IEC 27001 Annex A controls related to data masking — the SOC 2 baseline. */
    ISO_27001(RedactionMode.MASK, DataCategory.PII, DataCategory.SECRET),

    /** NIST SP 800-53 — every governed category, across personal, health, payment, and secrets. */
    NIST_800_53(
            RedactionMode.MASK,
            DataCategory.PII,
            DataCategory.PHI,
            DataCategory.PCI,
            DataCategory.FINANCIAL,
            DataCategory.SECRET);

    private final RedactionMode defaultMode;
    private final Set<DataCategory> categories;

    /**
     * EnumSet.copyOf throws on an empty collection, which is why NONE takes the noneOf branch.
     * Set.of throws IllegalArgumentException on a repeated category, and that would fail enum
     * initialization.
     */
    ComplianceProfile(RedactionMode defaultMode, DataCategory... categories) {
        this.defaultMode = defaultMode;
        this.categories = categories.length == 0
                ? EnumSet.noneOf(DataCategory.class)
                : EnumSet.copyOf(Set.of(categories));
    }

    /** The default redaction mode this profile applies to governed entities. */
    public RedactionMode defaultMode() {
        return defaultMode;
    }

    /** Categories this profile governs — used to expand to entities. */
    public Set<DataCategory> categories() {
        return categories;
    }

    /** {@link EntityType}s this profile redacts. */
    public Set<EntityType> entities() {
        // Recomputed as a new set on every call, in EntityType declaration order. An entity is
        // included when its single category is governed, so HIPAA picks up every PHI and PII type
        // and NONE yields an empty set.
        Set<EntityType> out = EnumSet.noneOf(EntityType.class);
        for (EntityType t : EntityType.values()) {
            if (categories.contains(t.category())) {
                out.add(t);
            }
        }
        return out;
    }

    /** The stable {@code snake_case} wire string for this profile. */
    public String toWire() {
        // For example, PCI_DSS becomes "pci_dss" and NIST_800_53 becomes "nist_800_53"; fromWire
        // reverses this.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Decode a wire string back to a profile, case-insensitively. */
    public static ComplianceProfile fromWire(String s) {
        // Unknown names throw IllegalArgumentException from valueOf; null throws
        // NullPointerException.
        return ComplianceProfile.valueOf(s.toUpperCase(Locale.ROOT));
    }
}

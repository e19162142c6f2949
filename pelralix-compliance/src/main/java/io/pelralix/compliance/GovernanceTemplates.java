/*
 * Builds a fixed, ordered catalog of twelve industry governance blueprints once, when the class
 * loads, and serves lookups by id. Each entry is checked against the preset and profile registries
 * as it is added, so a bad wire name surfaces during class initialization rather than at a later
 * lookup. get, require and isKnown share one case-insensitive lookup, and all exposes the entries
 * in insertion order.
 */
package io.pelralix.compliance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The compliance foundation a brand-new Pelralix deployment starts from: the industry blueprints
 * (healthcare → technology) validated against the real preset/profile registries.
 */
public final class GovernanceTemplates {

    private GovernanceTemplates() {
    }

    /**
     * Every blueprint gets the same two role names; they are passed to GovernanceTemplate as plain
     * strings and are not checked against any role store here.
     */
    private static final String READ_ROLE = "memory_read";
    private static final String READ_WRITE_ROLE = "memory_read_write";

    /**
     * Built once during class initialization; any exception thrown by add propagates out of it as
     * an ExceptionInInitializerError, leaving the class unusable.
     */
    private static final Map<String, GovernanceTemplate> TEMPLATES = build();

    private static Map<String, GovernanceTemplate> build() {
        // LinkedHashMap keeps insertion order, which is the order all() returns: healthcare first,
        // technology last. Six blueprints pass true as the last argument and so enable read
        // logging.
        Map<String, GovernanceTemplate> m = new LinkedHashMap<>();
        add(m, "healthcare", "Healthcare governance",
                "Deny-by-default HIPAA posture: PHI redaction, health-data audit with read logging, org isolation.",
                "healthcare_hipaa", "hipaa", true);

        add(m, "financial", "Financial services governance",
                "PCI-DSS card protection, financial audit with read logging, org isolation.",
                "financial_pci", "pci_dss", true);

        add(m, "insurance", "Insurance governance",
                "Health-claims HIPAA posture with read logging and org isolation.",
                "insurance_claims", "hipaa", true);

        add(m, "telecom", "Telecom governance",
                "CPNI personal-data protection with org isolation.",
                "telecom_cpni", "gdpr", false);

        add(m, "logistics", "Logistics governance",
                "Recipient personal-data protection with org isolation.",
                "logistics_shipping", "gdpr", false);

        add(m, "retail", "Retail governance",
                "PCI-DSS checkout protection with org isolation.",
                "retail_ecommerce", "pci_dss", false);

        add(m, "energy", "Energy / utilities governance",
                "Critical-infrastructure SOC 2 posture with read logging and org isolation.",
                "energy_critical_infra", "soc2", true);

        add(m, "manufacturing", "Manufacturing governance",
                "IIoT SOC 2 posture (personal data + device secrets) with org isolation.",
                "manufacturing_iot", "soc2", false);

        add(m, "real_estate", "Real estate governance",
                "Transaction personal/financial-data protection with org isolation.",
                "real_estate_transactions", "gdpr", false);

        add(m, "pharmacy", "Pharmacy governance",
                "Dispensing HIPAA posture (PHI + DEA numbers) with read logging and org isolation.",
                "pharmacy_dispensing", "hipaa", true);

        add(m, "public_sector", "Public sector governance",
                "NIST 800-53 posture: mask every category, read logging, org isolation.",
                "public_sector_nist", "nist_800_53", true);

        add(m, "technology", "Technology / SaaS governance",
                "SOC 2 posture (personal data + machine secrets) with org isolation.",
                "technology_soc2", "soc2", false);

        return m;
    }

    private static void add(Map<String, GovernanceTemplate> m, String id, String title, String description,
                            String preset, String redactProfile, boolean recordReads) {
        CompliancePresets.require(preset);                 // fails fast if the preset wire is wrong
        ComplianceProfile.fromWire(redactProfile);         // fails fast if the profile wire is wrong
        // The id doubles as the industry field. requireOrg is fixed to true for every blueprint,
        // whatever recordReads is. A repeated id would replace the earlier entry but keep that
        // entry's original position.
        m.put(id, new GovernanceTemplate(id, id, title, description, preset, redactProfile,
                true /*requireOrg*/, recordReads, READ_ROLE, READ_WRITE_ROLE));
    }

    public static GovernanceTemplate get(String id) {
        // All keys are lowercase, so lowercasing with Locale.ROOT makes lookup case-insensitive:
        // "Healthcare" resolves to the healthcare blueprint. A null id yields null rather than
        // throwing.
        return id == null ? null : TEMPLATES.get(id.toLowerCase(Locale.ROOT));
    }

    /** {@code #get} or a {@link ComplianceException} for an unknown blueprint. */
    public static GovernanceTemplate require(String id) {
        GovernanceTemplate t = get(id);
        if (t == null) {
            // The message echoes the id exactly as given, including null.
            throw new ComplianceException("unknown governance blueprint '" + id + "'");
        }
        return t;
    }

    public static boolean isKnown(String id) {
        return get(id) != null;
    }

    public static Collection<GovernanceTemplate> all() {
        // Returns the map's values view in insertion order, not a copy.
        return TEMPLATES.values();
    }
}

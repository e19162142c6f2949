/*
 * Builds a fixed, ordered catalogue of 28 industry presets once, during class initialisation, and
 * serves read-only lookups over it. Each preset pairs an id, a lower-case industry key, a title
 * and a description with a policy definition. That definition comes from one of the policy
 * overloads: a ComplianceProfile baseline in wire form, an optional map from entity wire name to
 * redaction-mode string, and an optional list of custom detector maps. get, require and isKnown
 * all resolve ids through get, while industries and byIndustry scan the catalogue in insertion
 * order.
 */
package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The built-in catalog of compliance presets — types live in {@link IndustryPreset}. Built once
 * at class load; lookups and industry filters operate over that catalogue.
 *
 * <p>Each preset wraps a {@link ComplianceProfile} baseline and overlays per-entity
 * {@link RedactionMode} overrides plus optional custom detectors.
 */
public final class CompliancePresets {

    private CompliancePresets() {}

    /**
     * Filled by build during class initialisation; a bad entry there, such as a duplicate key
     * passed to Map.of, throws at that point and surfaces as ExceptionInInitializerError.
     */
    private static final Map<String, IndustryPreset> PRESETS = build();

    private static Map<String, IndustryPreset> build() {
        // LinkedHashMap keeps insertion order, so the order of the add calls below is the order
        // all() returns and the order in which industries() first meets each industry.
        Map<String, IndustryPreset> m = new LinkedHashMap<>();

        // Healthcare
        add(m, "healthcare_hipaa", "healthcare", "Healthcare — HIPAA",
                "Masks protected health information and personal data for HIPAA-covered records.",
                policy(ComplianceProfile.HIPAA));
        // Same HIPAA baseline as healthcare_hipaa with three per-entity overrides; override values
        // are plain strings and are not parsed when the catalogue is built.
        add(m, "healthcare_research_deid", "healthcare", "Healthcare — research de-identification",
                "HIPAA Safe Harbor for research datasets: removes dates of birth, hashes SSNs and "
                        + "medical record numbers so records stay linkable but not identifiable.",
                policy(ComplianceProfile.HIPAA,
                        Map.of("date_of_birth", "remove",
                                "us_ssn", "hash",
                                "medical_record_number", "hash")));
        // Differs from healthcare_hipaa only by one override, setting medical_record_number to
        // partial.
        add(m, "healthcare_clinical_notes", "healthcare", "Healthcare — clinical notes",
                "HIPAA tuned for clinical free text; keeps the last digits of medical record "
                        + "numbers for reconciliation.",
                policy(ComplianceProfile.HIPAA,
                        Map.of("medical_record_number", "partial")));

        // Financial
        add(m, "financial_pci", "financial", "Financial — PCI-DSS",
                "Partially masks payment-card and financial identifiers per PCI-DSS.",
                policy(ComplianceProfile.PCI_DSS));
        // Uses the GDPR baseline, whose only category is PII, while its overrides name
        // credit_card, us_bank_routing and iban_code, which EntityTaxonomy files under PCI and
        // FINANCIAL.
        add(m, "financial_glba_pii", "financial", "Financial — GLBA nonpublic personal information",
                "Protects nonpublic personal information: personal data plus card, routing, and "
                        + "IBAN identifiers.",
                policy(ComplianceProfile.GDPR,
                        Map.of("credit_card", "partial",
                                "us_bank_routing", "mask",
                                "iban_code", "mask")));
        add(m, "financial_kyc", "financial", "Financial — KYC / onboarding",
                "Know-your-customer identity documents: hashes SSNs, masks passports and dates of "
                        + "birth.",
                policy(ComplianceProfile.GDPR,
                        Map.of("us_ssn", "hash",
                                "us_passport", "mask",
                                "date_of_birth", "mask")));

        // Insurance
        add(m, "insurance_claims", "insurance", "Insurance — health claims",
                "HIPAA plus partial payment-card masking for claims processing.",
                policy(ComplianceProfile.HIPAA, Map.of("credit_card", "partial")));
        // The third argument adds one custom detector whose pattern matches tokens such as
        // POL-12345678 (POL-, exactly eight digits, word boundaries on both sides) but not
        // POL-1234567 or POL-123456789.
        add(m, "insurance_underwriting", "insurance", "Insurance — underwriting",
                "Underwriting files: health and personal data, hashed SSNs, masked dates of birth, "
                        + "with a policy-number detector.",
                policy(ComplianceProfile.HIPAA,
                        Map.of("us_ssn", "hash", "date_of_birth", "mask"),
                        List.of(detector("policy_number", "\\bPOL-\\d{8}\\b", "pii", "mask"))));

        // Telecom
        add(m, "telecom_cpni", "telecom", "Telecom — CPNI",
                "Customer proprietary network information: personal data plus a customer "
                        + "account-number detector.",
                policy(ComplianceProfile.GDPR, Map.of(),
                        List.of(detector("account_number", "\\bACCT-\\d{9}\\b", "pii", "mask"))));
        // PCI_DSS baseline, whose default mode is PARTIAL, with mask overrides for phone_number
        // and email_address.
        add(m, "telecom_billing", "telecom", "Telecom — billing",
                "Billing records: PCI-DSS card protection plus masked phone numbers.",
                policy(ComplianceProfile.PCI_DSS,
                        Map.of("phone_number", "mask", "email_address", "mask")));

        // Logistics
        add(m, "logistics_shipping", "logistics", "Logistics — shipping",
                "Masks recipient personal data (email, phone, IP) on shipping records.",
                policy(ComplianceProfile.GDPR));
        // All three overridden entities are PII in EntityTaxonomy, the same category the GDPR
        // baseline governs.
        add(m, "logistics_customs", "logistics", "Logistics — customs / cross-border",
                "Cross-border shipments: personal data plus passport and national-ID identifiers.",
                policy(ComplianceProfile.GDPR,
                        Map.of("us_passport", "mask",
                                "in_aadhaar", "mask",
                                "es_nif", "mask")));

        // Retail
        add(m, "retail_ecommerce", "retail", "Retail — e-commerce checkout",
                "PCI-DSS card protection plus masked customer email and phone at checkout.",
                policy(ComplianceProfile.PCI_DSS,
                        Map.of("email_address", "mask", "phone_number", "mask")));
        // Built from the same policy(GDPR) call as logistics_shipping, so the two presets differ
        // only in id, industry, title and description.
        add(m, "retail_loyalty", "retail", "Retail — loyalty / CRM",
                "Masks personal data in loyalty and CRM records.",
                policy(ComplianceProfile.GDPR));

        // Energy
        add(m, "energy_utility", "energy", "Energy — utility customer data",
                "Customer personal data plus removal of any leaked OT/SCADA credentials.",
                policy(ComplianceProfile.GDPR,
                        Map.of("aws_access_key", "remove", "api_key", "remove")));
        add(m, "energy_critical_infra", "energy", "Energy — critical infrastructure",
                "Personal data and machine secrets for NERC-CIP-style critical infrastructure; "
                        + "strips API keys.",
                policy(ComplianceProfile.SOC2, Map.of("api_key", "remove")));

        // Manufacturing
        add(m, "manufacturing_iot", "manufacturing", "Manufacturing — IIoT",
                "Industrial IoT: personal data plus device keys and API tokens.",
                policy(ComplianceProfile.SOC2));
        add(m, "manufacturing_supply_chain", "manufacturing", "Manufacturing — supply chain",
                "Supply-chain documents: personal data plus masked bank/IBAN identifiers.",
                policy(ComplianceProfile.GDPR,
                        Map.of("iban_code", "mask", "us_bank_routing", "mask")));

        // Real estate
        add(m, "real_estate_transactions", "real_estate", "Real estate — transactions",
                "Closing documents: personal data, hashed SSNs, partial cards, masked routing "
                        + "numbers.",
                policy(ComplianceProfile.GDPR,
                        Map.of("us_ssn", "hash",
                                "credit_card", "partial",
                                "us_bank_routing", "mask")));
        add(m, "real_estate_tenant", "real_estate", "Real estate — tenant screening",
                "Tenant applications: personal data with hashed SSNs.",
                policy(ComplianceProfile.GDPR, Map.of("us_ssn", "hash")));

        // Pharmacy
        add(m, "pharmacy_dispensing", "pharmacy", "Pharmacy — dispensing",
                "HIPAA plus masked DEA registration numbers and dates of birth for dispensing "
                        + "records.",
                policy(ComplianceProfile.HIPAA,
                        Map.of("medical_license", "mask", "date_of_birth", "mask")));
        // Shares the medical_license mask override with pharmacy_dispensing; the medical_license
        // taxonomy entry uses the dea validator.
        add(m, "pharmacy_controlled_substances", "pharmacy", "Pharmacy — controlled substances",
                "Controlled-substance logs: HIPAA with masked DEA numbers and hashed SSNs.",
                policy(ComplianceProfile.HIPAA,
                        Map.of("medical_license", "mask", "us_ssn", "hash")));

        // Public sector
        add(m, "public_sector_fedramp", "public_sector", "Public sector — FedRAMP",
                "FedRAMP moderate baseline: personal data, health data, and machine secrets.",
                policy(ComplianceProfile.FEDRAMP));
        // NIST_800_53 is the only profile that governs all five DataCategory values.
        add(m, "public_sector_nist", "public_sector", "Public sector — NIST 800-53",
                "NIST SP 800-53: masks every governed category, backed by the SI-19 "
                        + "de-identification control.",
                policy(ComplianceProfile.NIST_800_53));
        add(m, "public_sector_citizen_pii", "public_sector", "Public sector — citizen services",
                "Citizen-services records: personal data, hashed SSNs, masked passports.",
                policy(ComplianceProfile.GDPR,
                        Map.of("us_ssn", "hash", "us_passport", "mask")));

        // Technology
        add(m, "technology_soc2", "technology", "Technology — SOC 2",
                "SOC 2: masks personal data and machine secrets.",
                policy(ComplianceProfile.SOC2));
        // The two credential overrides use remove, while crypto, which EntityTaxonomy files under
        // FINANCIAL, is masked.
        add(m, "technology_secret_scanning", "technology", "Technology — secret scanning",
                "Strips leaked cloud/API credentials from logs and tickets; masks crypto wallet "
                        + "addresses.",
                policy(ComplianceProfile.SOC2,
                        Map.of("aws_access_key", "remove",
                                "api_key", "remove",
                                "crypto", "mask")));
        // ISO_27001 has the same default mode and categories as SOC2, so this definition differs
        // from technology_soc2 only in its profile wire string, iso_27001.
        add(m, "technology_iso_27001", "technology", "Technology — ISO/IEC 27001",
                "ISO/IEC 27001 Annex A data-masking posture: personal data and secrets.",
                policy(ComplianceProfile.ISO_27001));

        // Returns the mutable map itself; callers reach it only through PRESETS and the read-only
        // accessors.
        return m;
    }

    /**
     * Keys the entry by id; adding an id twice would silently replace the earlier preset while
     * keeping the first one's position in the order.
     */
    private static void add(
            Map<String, IndustryPreset> m,
            String id,
            String industry,
            String title,
            String description,
            CompliancePolicyDefinition def) {
        m.put(id, new IndustryPreset(id, industry, title, description, def));
    }

    private static CompliancePolicyDefinition policy(ComplianceProfile profile) {
        return policy(profile, Map.of(), List.of());
    }

    private static CompliancePolicyDefinition policy(
            ComplianceProfile profile, Map<String, String> overrides) {
        return policy(profile, overrides, List.of());
    }

    /**
     * Every preset ends here. toWire lower-cases the enum name, so PCI_DSS becomes pci_dss. The
     * second to fourth constructor arguments are the same fixed values for all presets, so presets
     * differ only in profile, overrides and detectors.
     */
    private static CompliancePolicyDefinition policy(
            ComplianceProfile profile,
            Map<String, String> overrides,
            List<Map<String, Object>> detectors) {
        return new CompliancePolicyDefinition(
                profile.toWire(), "", false, List.of(), overrides, detectors);
    }

    /**
     * The keys match those DetectorSpec.fromMap reads; validator, flags, group and max_matches are
     * left out, so fromMap would apply its defaults (none, no flags, group 0, 10000), and Map.of
     * rejects null, so all four arguments must be given.
     */
    private static Map<String, Object> detector(
            String name, String pattern, String category, String mode) {
        return Map.of(
                "name", name, "pattern", pattern, "category", category, "mode", mode);
    }

    /**
     * Look up a preset by {@code snake_case} id. Lookup is case-insensitive on the id. Returns
     * {@code null} when the id is unknown — use {@link #require(String)} for a checked variant.
     */
    public static IndustryPreset get(String id) {
        return id == null ? null : PRESETS.get(id.toLowerCase(Locale.ROOT));
    }

    /** Look up a preset by id, throwing {@link ComplianceException} if absent. */
    public static IndustryPreset require(String id) {
        IndustryPreset p = get(id);
        if (p == null) {
            throw new ComplianceException("unknown compliance preset '" + id + "'");
        }
        return p;
    }

    /** Test whether a given id refers to a known preset. */
    public static boolean isKnown(String id) {
        // Same case-insensitive, null-tolerant rules as get: isKnown("Financial_PCI") is true and
        // isKnown(null) is false.
        return get(id) != null;
    }

    /** Read-only view of the full catalogue, in insertion order. */
    public static Collection<IndustryPreset> all() {
        // Wraps the live values view rather than copying it, but the map never changes after
        // build, so callers see the fixed presets in build order and cannot remove any.
        return Collections.unmodifiableCollection(PRESETS.values());
    }

    /** The distinct industries represented in the catalogue, in insertion order. */
    public static Set<String> industries() {
        // Built fresh on each call, so callers may change the returned set; first-appearance order
        // puts healthcare first and technology last, twelve industries in all.
        Set<String> out = new LinkedHashSet<>();
        for (IndustryPreset p : PRESETS.values()) {
            out.add(p.industry());
        }
        return out;
    }

    /** All presets for a given industry. Industry matching is case-insensitive. */
    public static List<IndustryPreset> byIndustry(String industry) {
        List<IndustryPreset> out = new ArrayList<>();
        if (industry == null) {
            // Null gives an empty mutable list rather than an exception; an unknown industry
            // likewise ends with an empty list.
            return out;
        }
        // Stored industries are all lower-case, so lowering the argument makes matching
        // case-insensitive: REAL_ESTATE returns the two real-estate presets, while a spaced name
        // such as "real estate" matches none.
        String key = industry.toLowerCase(Locale.ROOT);
        for (IndustryPreset p : PRESETS.values()) {
            if (p.industry().equals(key)) {
                out.add(p);
            }
        }
        return out;
    }
}
